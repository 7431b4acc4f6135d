package com.ellenix.cf.daemon.cmd.build.ftp;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.daemon.cmd.build.agent.StreamGobbler2;
import com.ellenix.cf.rt.file.FileModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import jspeed.base.util.StringHelper;

/**
 * FTP명령 객체.
 *
 */
public class FTPCommand extends AbstractBaseCommand {
	byte[] source_file = null;
	public void setFileSource(byte[] source_file){
		this.source_file = source_file;
	}
	
	public byte[] getFileSource(){
		return source_file;
	}
	
	public FTPCommand() {
	}

	public FTPCommand(int cmd) {
		super.setCommand(cmd);
	}

	public FTPCommand(boolean isMultiple) {
		this();
		super.setMultiple(isMultiple);
	}

	 public void process(){
		System.out.println("FTPCommand :process() Started!! ");
		File shFile = null;
		InputStream is = null;
		InputStream es = null;
		try{
			Runtime rt = Runtime.getRuntime();
			String param = getParameter();
			boolean  errFlag = false;
			System.out.println("FTPCommand :process() param=> "+param);
			String newParam = (param != null) ? param.replace('\r', ' ') : null;
			if(param != null){
				shFile = File.createTempFile("__ftp__", ".sh");
				FileOutputStream fos = new FileOutputStream(shFile);				
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
				bw.write(newParam, 0, newParam.length());
				bw.flush(); bw.close(); fos.close();
				Process proc1 = rt.exec("chmod 0744 " + shFile.getAbsolutePath());
				proc1.waitFor();
				System.out.println("FTPCommand :process() executing shell command => "+shFile.getAbsolutePath());
				String shCmd = "sh -c "+shFile.getCanonicalPath();
				System.out.println("FTPCommand :process() executing shell command => "+shCmd);
				System.out.println("FTPCommand :process() executing shell command => "+getCommand());
				Process proc = rt.exec(shCmd);
				new StreamGobbler2(proc.getErrorStream(), "ERROR").start();
				is = proc.getInputStream();
				StringBuffer  sb = new StringBuffer();
				String tmp = "";
				BufferedReader  br =  new BufferedReader(new InputStreamReader(is));
				ArrayList al = new ArrayList();
				if(getCommand() == CMD_FTP_VIEWFILE){
					br.readLine();
				}
				while( (tmp = br.readLine()) != null){
					System.out.println("FTPCommand :process() Command Output "+tmp);
					if( tmp.indexOf("실패") != -1 
					    || tmp.indexOf("not authorized") != -1 
					    || tmp.indexOf("연결되지 않았습니다.") != -1 ){
						super.setResult(false, "FTP Failed!!", null);
						errFlag = true;
						break;
					}
					if(getCommand() == CMD_FTP_VIEWFILE){
						FileModel fm = setDTO(tmp);
						al.add(fm);
					}else{
						al.add(tmp);
					}
				}
				if(!errFlag)super.setResult(true, null, al);				
			}else{
				super.setResult(false, "Shell parameter is null", null);
			}
		}catch(Exception e){
			super.setResult(false, e.getMessage(), null);
			e.printStackTrace();
		}finally{
			try{if(is != null) is.close();}catch(Exception e){e.printStackTrace();}
			try{if(shFile != null) shFile.delete();}catch(Exception e){e.printStackTrace();}
		}
	}
	
	 private FileModel setDTO(String fileOutput){  
		 StringTokenizer st = new StringTokenizer(fileOutput);
		 FileModel fm = new FileModel();
		 fm.setIsDirectory(false);
		 System.out.println("fileOutput ["+fileOutput+"]");
		 System.out.println("Count Tokens ["+st.countTokens()+"]");
		 int i = 0;
		 try{ 
		 while( st.hasMoreTokens() ){ 
			 // cases fall through: a pass starting at case 0 reads all fields in order
			 switch(i){
			 		case 0 : 
			 			fm.setFilename(st.nextToken());
			 			System.out.println("FileName ["+fm.getFilename()+"]");
			 		case 1 : 
			 			st.nextToken();
			 		case 2 : 
			 			String creDate = st.nextToken();
			 			if(creDate.trim() != null ){
			 				creDate = StringHelper.removeChar(creDate, '/');
			 			}
			 			fm.setCreDate(creDate+"000000");
			 		case 3 : 
			 			String updDate = st.nextToken(); 
			 			if(updDate.trim() != null ){
			 				updDate = StringHelper.removeChar(updDate, '/');
			 			}
			 			fm.setLastModifiedDate(updDate +"000000");
			 		case 4 : 
			 			st.nextToken();
			 		case 5 :
			 			String size = st.nextToken();
			 			fm.setSize(size);
			 		case 6 : 
			 			st.nextToken();
			 		case 7 : 
			 			st.nextToken();
			 		case 8 : 
			 			fm.setCreUser(st.nextToken());
			 			break;
			 } 
			 i++;
		 }	 
		 }catch(NoSuchElementException e){
			 
		 }catch(Exception ee){
			 
		 }
		 return fm;
	 }
}
