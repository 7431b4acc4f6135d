/*
 * Static file utilities: listing directories into FileModel lists, reading whole files into byte
 * arrays, creating, copying, renaming and deleting files and directory trees, and converting text
 * between a configured encoding and the EBCDIC-based CP933 code page. Directory listings and
 * getFiles build FileModel objects, and getFiles also reads each file's bytes through viewFile.
 * encode runs convInvalideString and, for CP933 input, convLength and then conv, before it decodes
 * and re-encodes the text one character at a time. A second group turns include and ignore path
 * filters into regular expressions through getMatchedRegExp and tests paths against them. Every
 * method is static, and no state is kept between calls.
 */
package com.ellenix.cf.rt.file;

import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.CheckSumUtil;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import jspeed.base.log.LogService;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

public class FileManager {
	public static final String RCS_ID="$Id: FileManager.java,v 1.28 2018/08/01 00:23:24 devuser Exp $";
	/**
	 * 경로 디렉토리 내용을 보여줌
	 * @param dirName
	 * @return
	 */    
	public static List viewDir(String dirName) throws Exception {
		List 				returnList		= new ArrayList();
		FileModel	     fileModel    =	null;
		
		try{
			File         folder       = new File(dirName);
			File[]       aflist       = folder.listFiles();
			
			if(aflist == null) return returnList;
			
			int          total        = aflist.length;
			for ( int i = 0; i < total; i++) {
				fileModel     =   new FileModel();
				fileModel.setFilename(aflist[i].getName());
				fileModel.setIsDirectory(aflist[i].isDirectory());
				fileModel.setLastModifiedDate(DateHelper.format(new Date(aflist[i].lastModified()), "yyyyMMddHHmmss"));
				fileModel.setRootPath(dirName);
				// The relative path starts just past dirName and its separator. For dirName
				// "/data" and entry "/data/a.txt": indexOf is 0, plus 5, plus 1, gives 6, so the
				// result is "a.txt". For the root "/", the path "/etc" starts at 1 and gives
				// "etc".
				int startPos = dirName.equals("/")? 1 : aflist[i].getPath().indexOf(dirName) + dirName.length()+1;
				fileModel.setRelPath(aflist[i].getPath().substring(startPos));
				if( aflist[i].isDirectory() ){
					fileModel.setType("DIR");
				} else {
					fileModel.setType("File");
				}
				fileModel.setCanRead(aflist[i].canRead());			
				// Parent is set to the parent of the entry's own parent, which is the parent of
				// dirName itself.
				fileModel.setParent( new File(aflist[i].getParent()).getParent()  );
				fileModel.setSize( getFileSize( aflist[i].length()));
				
				returnList.add(fileModel);
			}
			Collections.sort(returnList, new FileComp(1));
			return returnList;
					
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * 재귀호출을 통해서 디렉터리 정보를 구한다.
	 * 
	 * @param dirName
	 * @param returnList
	 * @return
	 */
	public static List getDirectorys(String dirName, List returnList, String incFilter, String excFilter) throws Exception {
		
		FilenameFilter filter = new DirectoryFilter(incFilter, excFilter);
		if (filter.accept(new File(dirName), null)) {
			returnList.add(dirName);
		}

		return findDirectoryOnly(dirName, returnList, incFilter, excFilter);
	}	
	
    /**
     * 파일정보를 구한다.
     * 
     * @param fileName
     * @return
     * @throws Exception
     */
    public static FileModel getFile(String fileName) throws Exception {
    	FileModel    fileModel    = null;
    	FileInputStream      fis     = null;
    	byte[]       buffer       = null;   
        try{
        	
        	File         fileObj      = new File(fileName);
            fis                       = new FileInputStream(fileObj);
            buffer                    = new byte[(int)fileObj.length()];
            fis.read(buffer);
            fileModel                 = new FileModel();
            fileModel.setFileSource(buffer);
            fileModel.setFilename(fileName);
            fileModel.setLastModifiedDate(DateHelper.format(new Date(fileObj.lastModified()), "yyyyMMddHHmmss"));
            
            
        }catch(Exception e){
            throw e;
        }finally{
            if(fis != null)try{ fis.close();}catch(Exception ee){}
        }
        return fileModel;    	
    }	
	
	/**
	 * 디렉토리 내 파일 정보를 구한다.
	 * @param path
	 * @param extType
	 * @return
	 */
	public static List getFiles(String path, String extType) throws Exception {
		File fileObj = new File(path);
		File[] fileList = null;
		
		if (extType != null) {
			fileList = fileObj.listFiles(new ExtensionFilter(extType));
		} else {
			fileList = fileObj.listFiles();
		}
		
		List returnList = new ArrayList();
		
		for (int i = 0; i < fileList.length; i++) {
			
			// Subdirectories that pass the listing filter are skipped here, so the list holds only
			// plain files.
			if (!fileList[i].isFile()) {
				continue;
			}
			
			String tmpExt = ".";
			String fileName = fileList[i].getName();
			
			if (fileName.lastIndexOf(".") != -1) {
				// The extension is taken from the last '.', so "a.tar.gz" yields "gz".
				tmpExt = fileName.substring(fileName.lastIndexOf("."), fileName.length());
			}
			
			FileModel fileModel = new FileModel();
			fileModel.setFilename(fileList[i].getName());
			// A file with no '.' keeps the sentinel ".", so its ext becomes "".
			fileModel.setExt(tmpExt.substring(1));
			fileModel.setIsDirectory(fileList[i].isDirectory());
			fileModel.setLastModifiedDate(DateHelper.format(new Date(fileList[i].lastModified()), "yyyyMMddHHmmss"));
			// The creation date is not read from the file system; it is copied from the
			// last-modified date.
			fileModel.setCreDate(fileModel.getLastModifiedDate());
			fileModel.setType("File");	
			fileModel.setCanRead(fileList[i].canRead());	
			fileModel.setAbsolutePath(fileList[i].getAbsolutePath());
			fileModel.setPath(fileList[i].getPath());
			fileModel.setParent( new File(fileList[i].getParent()).getParent() );
			fileModel.setSize(getFileSize(fileList[i].length()));
			fileModel.setFileSource(viewFile(fileList[i].getAbsolutePath()));
			
			returnList.add(fileModel);
		}
		
		return returnList;
	}    

    /**
     * 파일을 읽어드린다.
     * 
     * @param fileName
     * @return
     * @throws Exception
     */
    public static byte[] viewFile(String fileName, long skipByte) throws Exception {
    	FileInputStream     fis         = null;
        byte[]              buffer      = null;
        FileChannel         ch          = null;
        MappedByteBuffer    mb          = null;
        int					pointBuffer = 0;
        
        try{
        	int                 SIZE        = 2 * 1024 * 1024;
       
        	File fi = new File(fileName);
        	

        	fis = new FileInputStream(fileName);
        	ch = fis.getChannel();
        	
            if(skipByte > 0){
            	fis.skip(skipByte);
            	ch.position(skipByte);
            	mb = ch.map(FileChannel.MapMode.READ_ONLY, skipByte, fi.length() - skipByte);
            	buffer = new byte[(int)(fi.length() - skipByte)];
            }
        	else{
        		mb = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
        		buffer =  new byte[(int)fi.length()];
        	}
        	
            
            byte[] barray = new byte[SIZE]; 
            
            // Each pass copies min(remaining, 2 MB) bytes into the chunk array and then into
            // buffer. A 5 MB file takes three passes: 2 MB, 2 MB and then 1 MB.
            while (mb.hasRemaining()) {
               int nGet = Math.min( mb.remaining(), SIZE );
               mb.get( barray, 0, nGet );
          
               for (int i=0; i<nGet; i++) {
                  buffer[pointBuffer++] = barray[i];
               }
            }        	
        	
        	
        	
        }catch (java.lang.OutOfMemoryError e) {
        	// The error is rethrown with the file name appended, and the original stack trace is
        	// kept so the failing frame is still visible.
        	OutOfMemoryError error = new OutOfMemoryError(e.getMessage() + " FILE_NAME : " + fileName);
        	error.setStackTrace(e.getStackTrace());
        	throw error;
        } catch(java.io.FileNotFoundException e){
        	FileNotFoundException error = null;
        	 try {
        		// The parent of the development repository root is cut from the front of the
        		// reported name, so the message shows a repository-relative path. If PathHelper
        		// yields null and this throws NullPointerException, the full name is reported
        		// instead.
        		String trimFileName = PathHelper.getNormalizePath(new File(PathHelper.findDevRepRoot()).getParentFile().getAbsolutePath());
				error = new FileNotFoundException(" FILE_NAME : " + fileName.replaceFirst(trimFileName + "/", ""  ));
			} catch (NullPointerException ee) {
	        	error = new FileNotFoundException(" FILE_NAME : " + fileName);
			} 
			error.setStackTrace(e.getStackTrace());
			throw error;
        } catch(IOException e){
        	IOException error = new IOException(e.getMessage() + " FILE_NAME : " + fileName);
        	error.setStackTrace(e.getStackTrace());
			throw error;
        } catch(Exception e){
            throw e;
        }finally{

            // The mapping is released explicitly through DeallocationHelper rather than left to
            // garbage collection. A failure here is only logged, while failures closing the
            // channel or stream are logged and then rethrown.
            if(mb != null)try{DeallocationHelper.deallocate(mb);}catch(Exception e){LogService.getInstance().getLogger().println(1, FileManager.class, e.getMessage(), e);}
        	if(ch != null)try{ch.close();}catch(Exception ee){LogService.getInstance().getLogger().println(1, FileManager.class, ee.getMessage(), ee); throw ee;}
            if(fis != null)try{ fis.close();}catch(Exception ee){LogService.getInstance().getLogger().println(1, FileManager.class, ee.getMessage(), ee); throw ee;}
        }
        return buffer;
    }    
    

    /**
     * Reads the entire file from offset 0.
     */
    public static byte[] viewFile(String fileName) throws Exception {
    	return viewFile(fileName, 0);
    }


	/**
	 * 하위 디렉토리를 포함한 디렉토리의 생성
	 * @param dir
	 * @return
	 * @throws IOException
	 */
	public static boolean makeDir(String dir) throws IOException {
		return new File(dir).mkdirs();
	}
	
	/**
	 * 빈 파일을 생성한다. 해당 디렉토리가 없는경우 하위 디렉토리를 포함하여 생성한다.
	 * @param fileName
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean createFile(String fileName) throws Exception {
		try{
			String dir = fileName.substring(0, fileName.lastIndexOf("/"));
			makeDir(dir);
			return new File(fileName).createNewFile();
		}catch(Exception e){
			throw e;
		}
	}

	/**
	 * 사용자가 지정한 내용으로 파일을 생성한다. 해당 디렉토리가 없는경우 하위 디렉토리를 포함하여 생성한다.
	 * @param source
	 * @param fileName
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean createFile(byte[] source, String fileName) throws Exception {
		FileOutputStream fo   = null;
		try{
			String dir = fileName.substring(0, fileName.lastIndexOf("/"));
			makeDir(dir);
			fo    = new FileOutputStream(fileName);
			fo.write(source, 0, source.length);
		}catch(OutOfMemoryError   e){
			throw e;		
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			throw e;
		}finally{
			if(fo != null)try{fo.close();}catch(Exception e){}
		}
		
		return true;
	}	
	
	
	/**
	 * Writes the file and then sets its modification time from lastModifyDate, which is parsed in
	 * yyyyMMddHHmmss form.
	 */
	public static boolean createFile(byte[] source, String fileName, String lastModifyDate) throws Exception {
		
		try{
			if(!createFile(source, fileName)){
				return false;
			}
			
			if(!StringHelper.isNull(fileName) ){
				File file = new File(fileName);
				file.setLastModified(DateHelper.toTime(lastModifyDate, "yyyyMMddHHmmss").getTime());
			}
			return true;
		}catch(OutOfMemoryError   e){
			throw e;		
		}catch(Exception e){
			throw e;
		}
		
	}		

	/**
	 * 해당 파일명을 수정한다.
	 * @param fromFile
	 * @param toFile
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean renameFile(String fromFile, String toFile) throws Exception {
		try{
			return new File(fromFile).renameTo(new File(toFile));
		}catch(Exception e){
			throw e;
		}
	}	

	/**
	 * 해당 파일명을 전달받아 파일을 삭제한다.
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean deleteFile(String fileName) throws IOException {
		return deleteFile(new File(fileName));
	}

	/**
	 * 해당 파일 객체를 삭제한다.
	 * 
	 * @param fileObj
	 * @return
	 */
	public static boolean deleteFile(File fileObj) throws IOException {
		return fileObj.delete();
	}

	/**
	 * 해당 디렉토리명을 전달받아 파일을 삭제한다.
	 * 
	 * @param dirName
	 * @return
	 */
	public static boolean deleteDir(String dirName) throws IOException {
		return deleteDir(new File(dirName));
	}

	/**
	 * 해당 디렉토리 객체를 삭제한다.
	 * 
	 * @param dirObj
	 * @return
	 */
	public static boolean deleteDir(File dirObj) throws IOException {
		if (dirObj.isDirectory()) {
			String[] children = dirObj.list();
			for (int i = 0; i < children.length; i++) {
				
				boolean success = deleteDir(new File(dirObj, children[i]));
				
				if (!success) {
					return false;
				}
			}
		}
		return dirObj.delete();
	}		
	
    /**
     * 지정한 경로의 파일을 복사한다.
     * @param fromFile
     * @param toFile
     * @return boolean
     * @throws Exception
     */
     public static boolean copyFile(String fromFile, String toFile) throws Exception {
           FileInputStream     fi      = null;
           FileOutputStream    fo      = null;
           try{
               byte[] buffer          = new byte[1024];
               String path            =PathHelper.getFilePath(toFile);
               makeDir(path);
               fi  = new FileInputStream(fromFile);
               fo  = new FileOutputStream(toFile);
               
               int n                  = 0;
               // read returns -1 only at end of stream, so the loop writes every block read,
               // including a final partial one.
               while((n=fi.read(buffer)) > -1){
                     fo.write(buffer, 0, n);
               }
           }catch(Exception e){
               throw e;
           }finally{
               if(fi != null)try{ fi.close();}catch(Exception e){}
               if(fo != null)try{fo.close();}catch(Exception e){}
           }
           return true;
     }   //copyFile
     
     /**
      * 사용자가 지정한 파일 복사한다.
      * @param fromFile(byte형식의 파일내용)
      * @param toFile(복사 대상 경로 및 파일명)
      * @return boolean
      * @throws Exception
      */
      public static boolean copyFile(byte[] fileContent, String toFile) throws Exception {
            FileOutputStream    fo      = null;
            try{
                fo  = new FileOutputStream(toFile);
                fo.write(fileContent,0,fileContent.length);
            }catch(Exception e){
                throw e;
            }finally{
                if(fo != null)try{fo.close();}catch(Exception e){}
            }
            return true;
      }   //copyFile
    
	/**
	 * 지정한 경로의 파일을 복사한다.
	 * @param fromFile
	 * @param toFile
	 * @return boolean
	 * @throws Exception
	 */
	 public static boolean copyFile(String[] fromFile, String[] toFile) throws Exception {
			int length  = fromFile.length;
			try{
				for( int i = 0 ; i < length ; i++ ){
					copyFile(fromFile[i],toFile[i]);
				}
			}catch(Exception e){
				throw e;
			}
			return true;
	 }   //copyFile
	 
	 /**
	  * Writes fileContents[i] to toFile[i] in order, under the same index pairing and the same
	  * stop-at-first-failure behaviour as the path-array overload.
	  */
	 public static boolean copyFile(byte[][] fileContents, String[] toFile) throws Exception {
		 	int row_length = fileContents.length;
			try{
				for( int i = 0 ; i < row_length ; i++ ){
					copyFile(fileContents[i],toFile[i]);
				}
			}catch(Exception e){
				throw e;
			}
			return true;		 
	 }
	 
	/**
	 * 입력받은 디렉토리의 하위디렉토리 존재여부 확인
	 * @param dir
	 * @return boolean
	 * @throws Exception
	 */
	 public static boolean hasChild(String dir) throws Exception {
		 try{
			File folder  = new File(dir);
			File[] files = folder.listFiles();
			
			if(files == null) return false;
			
			for (int i = 0; i < files.length; i++) {
				if(files[i].isDirectory()){
					return true;
				}
			}
			
			return false;
		}catch(Exception  e){
			return false;
		}
	 }

	/**
	 * 입력받은 디렉토리 존재 여부 확인
	 * @param dir
	 * @return boolean
	 * @throws Exception
	 */
	 public static boolean exists(String dir) throws Exception {
		 try{
			File folder  = new File(dir);
			if(!folder.exists()){
				return false;
			}
			else{
				return true;
			}
			
		}catch (Exception  e) {
			throw e;
		}
	 }

     /**
      * return file size
      * @param fileName
      * @return long
      */
      public static long getFileSize(String fileName) throws Exception {
            try{
                return new File(fileName).length();
            }catch(Exception e){
                throw e;
            }
      }//getFileSize  
     
	 /**
	  * 파일 최종 수정일자를 가져옴
	  * @param fileName
	  * @return
	  */
      public static String isLastModified(String fileName) throws Exception {
    	  try{
    		  return DateHelper.format(new Date(new File(fileName).lastModified()), "yyyyMMddHHmmss");
    	  }catch(Exception e){
    		  throw e;
    	  }
      }


	/**
	 * Formats a size for display. Zero gives an empty string, sizes above 1024 give whole
	 * kilobytes rounded down, and anything else gives bytes. For example, 2500 gives "2 KB", while
	 * 1024 stays "1024 B".
	 */
	private static String getFileSize(long size) throws Exception{
		try{
			if(size == 0) return "";
			
			if(size > 1024){
				return (size/1024)+" KB";
			}else{
				return size+" B";
			}
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * 전달된 경로에서 재귀호출을 통해서 모든 디렉터리 정보를 리턴한다.
	 * 
	 * @param path
	 * @param returnList
	 * @return
	 */
	private static List findDirectoryOnly(String path, List returnList, String incFilter, String excFilter) throws Exception {
		int listSize 			= 0;
		File            f     = new File(path);
		File[]          list  = f.listFiles(new DirectoryFilter(incFilter, excFilter));
	
		// A '/' is appended so that child names can be joined onto path by plain concatenation in
		// the recursive call.
		if (!path.endsWith(File.separator)) {
			path += "/";
		}
		
		if(list != null){
			listSize = list.length;
			
			for (int i = 0; i < listSize; i++) {
				if (list[i].isDirectory()) {
					returnList.add(list[i].getAbsolutePath());
					
					findDirectoryOnly(path + list[i].getName(), returnList, incFilter, excFilter);
				}
			}
		}
		
		return returnList;
	}	
    
	 /**
	     * 파일의 라인 수를 반환한다.
	     * 
	     * @param fileName
	     * @return
	     * @throws Exception
	     */
		public static int getFileLineCount(String fileName) throws Exception {
			BufferedReader	br = null;
	     	File			fi = new File(fileName);
			int				size = 0;
	     	
	     	try{

	               // Create bufferedReader 
	               br = new BufferedReader(new InputStreamReader(new FileInputStream(fi)));

	               // set line parameter
	               String sourceLine = null;
	               // read file until have no line
	               while ((sourceLine = br.readLine()) != null) {
	            	   size++;
	               }// while

		        } catch (Exception ex) {
		               throw ex;
		         }finally{
		               if(br != null)try{br.close();}catch(Exception ex){}
		         }
			return size;	
		}
		
		
		/**
		 * 임시 완료 파일 생성
		 * 
		 * @param model
		 * @param tempFileName
		 * @return
		 * @throws Exception
		 */
		public static String makeTemporaryCompleteFile(FileModel model, String tempFileName) throws Exception{
		
			String fileName = model.getFilename();
			fileName = fileName.substring(fileName.lastIndexOf("/"), fileName.length());
			
			byte[] originalBytes 	=  model.getFileSource();
			originalBytes = ResourceRunner.getInstance().getViewSourceRun().getSource(originalBytes, null);
			
			createFile(originalBytes, tempFileName.toString());
			
			return tempFileName.toString();
		}
		
		/**
		 * 소스파일의 encoding 정보와 목적 encoding 정보를 받아 byte 정보로 들어온 변환 대상 소스 파일을 변환하여 byte 정보를 반환해준다.
		 * @param source Encoding 변환대상의 byte정보
		 * @param src_encoding 변환할 원본 소스파일의 encoding 정보
		 * @param dest_encoding 변환 목적 encoding 정보
		 * @return 변환된 소스의 byte 정보
		 * @throws Exception
		 */
		public static byte[] encode(byte[] source, String src_encoding, String dest_encoding) throws Exception{
			byte[] convert_source = null;
			
			try {
				if(src_encoding == null || src_encoding.length() == 0 || dest_encoding == null || dest_encoding.length() == 0){
					throw new Exception("source encoding or destination encoding is empty");
				}
				
				// 대상이 CP933인 경우 특정 한글 문자를 치환한다.
				if("CP933".equals(dest_encoding.toUpperCase())){
					source = convInvalideString(source, src_encoding);
				}
				
				// 원본이 CP933인 경우 문자 치환 후 SO/SI 바이트 앞뒤에 공백 바이트를 추가한다.
				if("CP933".equals(src_encoding.toUpperCase())){
					source = convInvalideString(source, src_encoding);
					// convLength must be computed after the character replacement, because conv
					// fills an array of exactly that length.
					int afterConvLen = convLength(source);
					
					source = conv(source, afterConvLen);
				}
				
				InputStream fi = new ByteArrayInputStream(source);
				InputStreamReader ir = null;
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				OutputStreamWriter out = new OutputStreamWriter(output, dest_encoding);
				
				try {
					ir = new InputStreamReader(fi, src_encoding);

					// read all characters from the InputStreamReader
					int i;
					// Characters are written one at a time so that line ends can be rewritten on
					// the fly. For CP933 output, CR is dropped and LF becomes character 21 (0x15).
					// For CP933 input, NEL (133) becomes LF.
					while ((i = ir.read()) != -1) {
						if ("CP933".equals(dest_encoding.toUpperCase())) {
							//IBM(CP933) 타입 파일로 변환할 경우 CR값 제거
							if ( i == 13 ) {
								continue;
							}
							
							//IBM(CP933) 타입 파일로 변환할 경우 LF -> 0x15 로 변경
							if( i == 10 ){
								i = 21;
							}
						} else if ("CP933".equals(src_encoding.toUpperCase())) {
							// IBM(CP933) 타입 파일에서 변환할 경우 NEL -> LF 로 변경
							if(i == 133){
								i = 10;
							}
						}
						
						// 변환한 값을 해당 인코딩 타입으로 write
						out.write(i);
					}
				} catch (IOException e) {
					// An I/O error while reading is reported but not rethrown, so the bytes
					// already written are still returned.
					ExceptionHandler.handleException(e);
				} finally {
					ir.close();
					out.close();
				}

				convert_source = output.toByteArray();
				
				// CP933 변환 결과의 '=' 바이트를 0x15 로 변경
				if("CP933".equals(dest_encoding.toUpperCase()) && convert_source != null && convert_source.length > 0 ){
					for(int i =0; i< convert_source.length; i++) {
						if ( convert_source[i] == '=' ) {
							convert_source[i] = 0x15;
						}
					}
					
				}
				
				
			} catch (IOException e) {
				ExceptionHandler.handleException(e);
			}
			return convert_source;
		}
		
		/**
		 * 넘어온 바이트를 주어진 인코딩으로 읽어 라인단위로 읽어 maker의 데이터를 변환처리하여 byte[] 형식으로 반환
		 * @param source_byte     	변환 대상 바이트
		 * @param encoding       	소스 인코딩정보
		 * @return 변환된 byte[]
		 * @throws Exception
		 */
		private static byte[] convInvalideString(byte[] source_byte, String encoding) throws Exception{
			byte[] convert_byte = null;
			
			ByteArrayInputStream bis = null;
			InputStreamReader ir = null;
			BufferedReader br = null;
			
			
			ByteArrayOutputStream bos = null;
			OutputStreamWriter ow = null;
			
			try{
				
				// Empty or null input is returned as it came.
				if(source_byte == null || source_byte.length == 0){
					return source_byte;
				}
				if(encoding == null || encoding.length() == 0){
					throw new Exception("Input encoding is empty");
				}
				
				bis = new ByteArrayInputStream(source_byte);
				ir = new InputStreamReader(bis, encoding);
				br = new BufferedReader(ir);
				
				bos = new ByteArrayOutputStream();
				ow = new OutputStreamWriter(bos, encoding);
	
				// set line parameter
				String sourceLine = null;
				// read file until have no line
				while ((sourceLine = br.readLine()) != null) {
	                // replaceAll treats its first argument as a regular expression, but none of
	                // these characters are regex metacharacters, so each call works as a literal
	                // replacement.
	                sourceLine = sourceLine.replaceAll("\ubbdc", "\ubbf8");
	                sourceLine = sourceLine.replaceAll("\uc216", "\uc20d");
	                sourceLine = sourceLine.replaceAll("\ub620", "\ub3d4");
	                sourceLine = sourceLine.replaceAll("\uc0fe", "\uc0f5");
	                sourceLine = sourceLine.replaceAll("\ucfc8", "\ucf58");
	                sourceLine = sourceLine.replaceAll("\ud3b2", "\ud3a9");
	                sourceLine = sourceLine.replaceAll("\uc28c", "\uc21c");
	                sourceLine = sourceLine.replaceAll("\uc78c", "\uc775");
	                ow.write(sourceLine);
	                ow.write(10);
	                ow.flush();
				}
				
				convert_byte = bos.toByteArray();
				
			}catch(Exception e){
				ExceptionHandler.handleException(e);
				throw e;
			}finally{
				if(br != null)try{br.close();}catch(Exception e){}
				if(ir != null)try{ir.close();}catch(Exception e){}
				if(bis != null)try{bis.close();}catch(Exception e){}
				if(ow != null)try{ ow.close();}catch(Exception e){}
				if(bos != null)try{ bos.close();}catch(Exception e){} 
			}
			
			return convert_byte;
		}		
		

		/**
		 * IBM형식 파일을 유닉스형식 파일로 변환
		 * @param source 소스파일의 바이트 정보
		 * @return 변환된 소스파일 byte 정보
		 * @throws Exception
		 */
		public static byte[] IBM2Unix(byte[] source) throws Exception{
			return encode(source, "CP933", CFOptionHelper.getEncoding());
		}
		
		/**
		 * 유닉스형식 파일을 IBM형식 파일로 변환
		 * @param source 소스파일의 바이트 정보
		 * @return 변환된 소스파일 byte 정보
		 * @throws Exception
		 */
		public static byte[] Unix2IBM(byte[] source) throws Exception{
			return encode(source, CFOptionHelper.getEncoding(), "CP933");
		}
		
		public static void main(String[] args){
			try {
				String str = "한글";
				createFile(encode(str.getBytes(), "CP933", "euc-kr"), "c:/temp/Test.txt");
				
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
				
			}
		}	
		/**
		 * Copies BUFFER and inserts a '@' byte (0x40, the space in EBCDIC code pages such as
		 * CP933) before each 0x0E shift-out byte and after each 0x0F shift-in byte. For example,
		 * [0x41, 0x0E, 0x8A, 0x0F] with length 6 becomes [0x41, '@', 0x0E, 0x8A, 0x0F, '@'].
		 */
		private static byte[] conv(byte[] BUFFER, int afterConvI) {

			byte BUFFER_CONV[] = new byte[afterConvI];
			int i = 0;
			int j = 0;
			while(i<BUFFER.length)
			{
			   if(BUFFER[i]==0xE) {
				   BUFFER_CONV[j++]=(byte)'@';
				   BUFFER_CONV[j]=(byte)0xE;
			   } else if (BUFFER[i]==0xF) {
				   BUFFER_CONV[j++]=(byte)0xF;
				   BUFFER_CONV[j]=(byte)'@';
			   } else {
				   BUFFER_CONV[j]=BUFFER[i];				   
			   }
			   i++;
			   j++;
			   }
			
			return BUFFER_CONV;
		}
		private static byte[] conv1(byte[] BUFFER, int afterConvI)
		{
			
			byte BUFFER_CONV[] = new byte[afterConvI];
			
			
			int addI = 0;
			int i = 0;
			int j = 0;
			while (i < BUFFER.length) {
				if (BUFFER[i] == 0xE) {
					   BUFFER_CONV[j++]=(byte)'@';
					   BUFFER_CONV[j]=(byte)0xE;
					   addI++;
				} else if (BUFFER[i] == 0xF) {
					   BUFFER_CONV[j++]=(byte)0xF;
					   BUFFER_CONV[j]=(byte)'@';
					   addI++;
				} else if (BUFFER[i] == 0x15) {
					j= j - 8;
					
					BUFFER_CONV[j]=BUFFER[i];
					
				} else {
					
					if(i <= BUFFER.length - 9){
						BUFFER_CONV[j]=BUFFER[i];
					} 
					
				}

				i++;
				j++;

			}
			return BUFFER_CONV;		

		}
		/**
		 * Returns the length conv needs: the original length plus one for each 0x0E or 0x0F byte.
		 * A value that did not match conv's insertions would overflow or leave zero bytes in
		 * conv's array.
		 */
		private static int convLength(byte[] BUFFER)
		{
			int addI = 0;
			int removeI = 0;
			int originI = BUFFER.length;
			
			for(int i=0; i<originI; i++){
				if(BUFFER[i]==0xE) addI++; 
				else if(BUFFER[i]==0xF) addI++;
				else if(BUFFER[i]==0x15) removeI++;
			}
		
			
			return originI + addI;
		}
		
		/**
		 * Reads lines from the byte offset endPoint, or from 0 when endPoint is not positive, and
		 * joins them with CRLF under "CONTENT". "ROW_COUNT" holds the byte offset reached after
		 * the last line, so a caller can pass it back as endPoint to read only lines added since.
		 * When nothing is read, the map is empty.
		 */
		public static HashMap fetchFile(String path, long endPoint) throws Exception {
			HashMap map = new HashMap();
			RandomAccessFile readFile = null;
			try {
			    readFile = new RandomAccessFile(path, "r");
			    
			    final long strLength = 0;
			    long startPoint = endPoint > 0 ? endPoint : strLength;
			    
			    readFile.seek(startPoint);
			    String str;
			    long filePoint = startPoint;
			    StringBuilder builder = new StringBuilder();
			    // RandomAccessFile.readLine maps each byte to one character, so multibyte text
			    // arrives unchanged as single-byte characters.
			    while((str = readFile.readLine()) != null){
			    	filePoint = readFile.getFilePointer();
			    	readFile.seek(filePoint);
			    	builder.append(str + "\r\n");
			    }
			   
			    if(builder.length()>0){
			    	map.put("CONTENT", builder.toString());
			    	map.put("ROW_COUNT", String.valueOf(filePoint));
			    }

			} catch (Exception e) {
				throw e;
			} finally {
				if (readFile != null)
					readFile.close();
			}
			return map;
		}
		/**
		 * 포함/제외 필터로 대상 여부를 판단한다.
		 * @param source		File또는 디렉토리 path
		 * @param filter_include  포함 리스트(수집대상)
		 * @param filter_ignore	제외 리스트(무시대상)
		 * @return boolean 	지나간 파일 여부	
		 */
		public static boolean match(String source, ArrayList filter_include, ArrayList filter_ignore,boolean is_case_sensitive ) {
			if(!is_case_sensitive){
				source = source.toUpperCase();		
			}
			boolean deafult_case = true;
			String case_filter = "";
			if(!source.endsWith("/") ){
				for(int i = 0 ; i < filter_ignore.size(); i++){
					case_filter = filter_ignore.get(i).toString();
					if(!is_case_sensitive){
						case_filter = case_filter.toUpperCase();
					}
					if( match(source, case_filter, is_case_sensitive) ) {
						return false;
					}
				}
			}
			for(int i = 0 ; i < filter_include.size(); i++){
				deafult_case=false;
				case_filter = filter_include.get(i).toString();
				if(!is_case_sensitive){
					case_filter = case_filter.toUpperCase();
				}
				if( match(source, case_filter, is_case_sensitive) ) {
					return true;
				}
			}
			return deafult_case;
		}
		
		public static boolean match_file(String source, String filter){
			// Pattern.matches requires the whole path to match the translated filter, not just
			// part of it.
			boolean result = Pattern.matches(getMatchedRegExp(filter), source);
			return result;
		}
		
		public static String getMatchedRegExp(String filter){
			byte[] bf = filter.getBytes();
			ByteArrayOutputStream temp = null;			
			ByteArrayOutputStream bos = null;
			
			try{
				temp = new ByteArrayOutputStream();
				bos = new ByteArrayOutputStream();					
				for(int i = 0 ; i < bf.length; i++) {
					// A negative byte starts a multibyte character in the platform default
					// encoding, so it is copied together with the next byte, which keeps that byte
					// from being read as '*' or as a metacharacter.
					if( bf[i] < 0 && i < bf.length-1 ){
						temp.write(bf[i]); // 멀티바이트
						++i;
						temp.write(bf[i]);
					} 					
					else if( ( i < bf.length-1 ) && (bf[i] == (byte)'*' && bf[i+1] == (byte)'*') ){
						
						if(temp.size() > 0){
							bos.write(temp.toByteArray());
							temp.reset();
						}
						
						++i;
						bos.write("(.)*".getBytes());
					}
					else if( bf[i] == (byte)'*' ) {
						
						if(temp.size() > 0){
							bos.write(temp.toByteArray());
							temp.reset();
						}
						
						bos.write("[^\\/]*".getBytes());
					}
					else if( bf[i] == (byte)'/' ||bf[i] == (byte)'.' 
						||bf[i] == (byte)'(' || bf[i] == (byte)')'  
						||bf[i] == (byte)'[' || bf[i] == (byte)']' 
						||bf[i] == (byte)'$' || bf[i] == (byte)'{' 
						||bf[i] == (byte)'}')  {
						
						if(temp.size() > 0){
							bos.write(temp.toByteArray());
							temp.reset();
						}
						
						bos.write("\\".getBytes());
						bos.write(bf[i]);
					} 
					
					else if( bf[i] == 60  ){
						 // '<' ... '>' 사이의 내용은 정규식으로 그대로 사용
						 boolean has_quota = false;
						 int kk = i;
						 for(; kk< bf.length ; kk++) {
							 if( bf[kk] == 62 ){
								 has_quota = true;
								 break;
							 }
						 }
						 // A '<' with no closing '>' is dropped: the continue skips it without
						 // writing anything.
						 if( !has_quota ){ continue; }
						
						if(temp.size() > 0){
							bos.write(temp.toByteArray());
							temp.reset();
						}
						

						// Text between '<' and '>' is copied as raw regex, and i jumps to the '>'
						// so that the brackets themselves are not emitted.
						for(int ll= i + 1 ; ll< kk; ll++) {
							bos.write(bf[ll] );
						}
						
						i = kk;
						
					}
					else{
						temp.write(bf[i]);
					}
				}
				if(temp.size() > 0){
					bos.write(temp.toByteArray());
					temp.reset();
				}
			}catch(Exception e){
				ExceptionHandler.handleException(e);
			}finally{
				if(bos != null)try{bos.close();}catch(Exception e){}
				if(temp != null)try{temp.close();}catch(Exception e){}
			
			}	
			// The expression is built from bytes taken with the platform default charset and is
			// turned back into a String with the same charset.
			return bos.toString();
		}		

		/**
		 * File이 포함 관계가 있는지 체크하는 기능
		 * (포함, 무시 의미 없음) 
		 * @param source 지나간 파일 정보
		 * @param filter 필터링 정보 
		 * @return boolean 지나간 파일 여부
		 */
		public static boolean match(String source, String filter, boolean is_case_sensitive) {
			
			if(!is_case_sensitive){
				source = source.toUpperCase();
				filter = filter.toUpperCase();
			}
			// Directory paths, marked by a trailing '/', go to match_dir, which returns true
			// before any comparison is made.
			if(source.endsWith("/")) return match_dir(source, filter);
			
			return match_file(source, filter);
		}
		
		/**
		 * 무조건 맞는 것으로 처리함
		 * @param source
		 * @param filter
		 * @return
		 */
		private static boolean match_dir(String source, String filter){
			boolean is_test = true;
			if(is_test){return true;}
			int ind = filter.lastIndexOf("/");
			if(ind > 0){
				filter = filter.substring(0, ind + 1);
			}
			String[] s = source.split("/");
			String[] f = filter.split("/");		
			String ss = "";String sf = "";
			int fi = 0; int si = 0;
			
			for(; si < s.length; ) {
				ss += s[si] + "/";
				if(ss.equals("/")) {si++; continue;}
				for(; fi < f.length; ) {
					sf += f[fi] + "/";
					if(sf.equals("/")) {fi++; continue;}
					if(match_file(ss, sf)) {}
					else {return false;}
					if(f[fi].equals("**")) {} else {fi++;}
					break;
				}
			}
			return true;
		}
		
		/**
		 * Returns null for a missing file; otherwise it delegates to CheckSumUtil.getCheckSum.
		 */
		public static String getChecksumValue(File file)throws Exception {
			if(!file.exists()){
				return null;
			}
			return CheckSumUtil.getCheckSum(file);
		}
		
		public static String getChecksumValue(byte[] source)throws Exception{
			return CheckSumUtil.getCheckSum(source);
		}
		
		public static String getChecksumCRC32(byte[] source) throws Exception {
			return CheckSumUtil.crc32(source);
		}
		
		/**
		 * Returns null for a missing file; otherwise it returns the CRC32 value computed by
		 * CheckSumUtil.
		 */
		public static String getChecksumCRC32(File file) throws Exception {
			if(!file.exists()) {
				return null;
			}
			return CheckSumUtil.crc32(file);			
		}
}
