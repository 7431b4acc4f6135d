package com.ellenix.cf.daemon.cmd.build.ftp;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.file.FileModel;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.CommandCall;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.util.ArrayList;

import jspeed.base.util.StringHelper;

/**
 * FTP명령 객체.
 *
 */
public class FTPAS400Command extends AbstractBaseCommand {
	byte[] source_file = null;
	public void setFileSource(byte[] source_file){
		this.source_file = source_file;
	}
	
	public byte[] getFileSource(){
		return source_file;
	}
	
	public FTPAS400Command() {
	}

	public FTPAS400Command(int cmd) {
		super.setCommand(cmd);
	}

	public FTPAS400Command(boolean isMultiple) {
		this();
		super.setMultiple(isMultiple);
	}

	 /**
	  * Runs the shell parameter as an AS400 CL command, then lists rows of ftp.AS400FileName whose
	  * 25th column matches service.type. A null parameter reports failure without connecting.
	  */
	 public void process(){
		System.out.println("FTPAS400Command :process() Started!! ");
		String AD400DBDriver = "com.ibm.as400.access.AS400JDBCDriver";
		Connection conn =  null;
		java.sql.Statement	stmt = null;
		java.sql.ResultSet	rs = null;
		AS400 system = null;
		try{ 
			String ip = (String)getValue("ftp.ip");
			String id = (String)getValue("ftp.id");
			String password = (String)getValue("ftp.password");
			String AS400FileName = (String)getValue("ftp.AS400FileName");
			String serviceType = (String)getValue("service.type");
			String url = "jdbc:as400://"+ip;  
			system = new AS400(ip,id,password);
			CommandCall command = new CommandCall(system);
			String param = getParameter();
			System.out.println("##########################################################################");
			System.out.println("##########################################################################");
			System.out.println("FTPAS400Command...... AS400...ip "+ip);
			System.out.println("FTPAS400Command...... AS400...id "+id);
			System.out.println("FTPAS400Command...... AS400...password ******");
			System.out.println("FTPAS400Command...... AS400.. AS400FileName "+AS400FileName);
			System.out.println("FTPAS400Command...... AS400...param "+param);
			System.out.println("FTPAS400Command...... AS400...serviceType "+serviceType);
			System.out.println("FTPAS400Command...... AS400...url "+url);
		    System.out.println("##########################################################################");
			System.out.println("##########################################################################");
			
			ArrayList al = new ArrayList();
			if(param != null){ 
				// A failed command throws before any database connection is opened, so no query
				// runs after it.
				if(!command.run(param)) throw new Exception("AS400 command run failed: "+param);
				System.out.println("FTPAS400Command...... AS400...Command Run O.K... ");
				conn = getConnection(id,password,url,AD400DBDriver);
				System.out.println("FTPAS400Command...... AS400...AS400 DB Connection O.K... ");
				stmt = conn.createStatement();  
				String sql = "select * from "+AS400FileName;
				System.out.println("FTPAS400Command...... AS400...AS400 DB SQL... "+sql);
				rs = stmt.executeQuery(sql); 
				while(rs.next()){
					// Rows with a blank 25th column are skipped, and only exact matches after
					// trimming are collected.
					if(StringHelper.isNull(rs.getString(25).trim()))continue;
					if(serviceType.equals(rs.getString(25).trim())){
						al.add(setDTO(rs));
					}
				}
				// An empty list is still reported as success when no row matches.
				super.setResult(true, null, al);
			}else{
				super.setResult(false, "Shell parameter is null", null);
			}
		}catch(Exception e){
			super.setResult(false, e.getMessage(), null);
			e.printStackTrace();
		}finally{
			// Each resource closes in its own try, so a failure closing one does not leave the
			// others open.
			try{if(system != null)system.disconnectService(AS400.COMMAND);}catch(Exception e){e.printStackTrace();}
			try{if(rs != null)rs.close();}catch(Exception e){e.printStackTrace();}
	       	try{if(stmt != null)stmt.close();}catch(Exception e){e.printStackTrace();}
			try{if(conn != null)conn.close();}catch(Exception e){e.printStackTrace();}
		}    
	}
	
	 /**
	  * Failures are printed and swallowed, so this returns null instead of throwing.
	  */
	 private Connection getConnection(String id,String password,String dbUrl, String driver)throws Exception{
	    	Connection conn =  null;
			try{ 
				Driver myDriver = null;
				java.util.Properties props = new java.util.Properties();
				props.put("user",id);
				props.put("password",password);
				myDriver = (Driver) Class.forName(driver).newInstance();
				conn = myDriver.connect(dbUrl, props);
			}catch(Exception e){
				e.printStackTrace();
			}
			return conn;
	 }
	 
	 /**
	  * If a column read fails, the fields set so far are kept and the partly filled model is
	  * returned.
	  */
	 private FileModel setDTO(ResultSet rs){  
		 FileModel fm = new FileModel();  
		 try{ 
			 // Columns 4 and 14 join with a dot. For example, "SRC" and "PGM1" give "SRC.PGM1",
			 // and column 4 also forms the path "/SRC/".
			 fm.setFilename(rs.getString(4).trim()+"."+rs.getString(14).trim()); 
			 fm.setLastModifiedDate(rs.getString(22).trim());
			 fm.setSize(rs.getString(17).trim());
			 fm.setAbsolutePath("/"+rs.getString(4).trim()+"/");
			 fm.setExt(rs.getString(25).trim()); 
			 System.out.println(fm.getFilename()+" "+fm.getLastModifiedDate()+" "+fm.getSize()+" "+fm.getAbsolutePath()+" "+fm.getExt()); 
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		 return fm;
	 }
}
