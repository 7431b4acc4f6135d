/*
 * Manages mainframe datasets and members over FTP. Each public method validates the request map
 * and gets a client from getFTPClient, then switches the server's site filetype: seq for dataset
 * work and jes for job submission. Dataset operations then change into a quoted dataset name and
 * either hand the listing to an FTPMainFrameFileList or store, delete or create directly; on
 * failure the exception message is put into ERROR_MSG of the map before rethrowing. Remote copies
 * fill a COPY.tpl JCL template per entry and submit it through JES, read back the job id, then
 * poll the job output once a second, check step return codes and resubmit failures before
 * collecting finished entries. Each job map is shared mutable state passed between
 * copyFileAtRemote, submit and getJobResult, carrying JOBNAME, JOBID, SPOOL_CNT, RETRY_CNT,
 * IS_FINISHED, RESULT and BUILD_RESULT_CONSOLE.
 */
package com.ellenix.cf.daemon.cmd.deploy.ftp;

import com.ellenix.cf.rt.file.DirectoryFilter;
import com.ellenix.cf.rt.file.FileComp;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.IFileList;
import com.ellenix.cf.rt.file.impl.FTPMainFrameFileList;
import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.JobNameHelper;
import com.ellenix.cf.util.ValidationHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.property.PropertyService;
import jspeed.base.util.StringHelper;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * <p>説明: FTP接続で メインフレームのファイルを操作するUtilityクラス </p>
 */
public class FTPMainFrameFileManager  extends FTPFileManager{
    /** 内部logger object */
    Logger logger = LogService.getInstance().getLogger("out");
    /**
     * Poll limit per submission: getJobResult adds one to SPOOL_CNT on every output fetch, and
     * copyFileAtRemote stops waiting on an entry once SPOOL_CNT reaches 20.
     */
    private static final int MAX_SPOOL_CNT = 20;
    /**
     * Resubmission happens only while RETRY_CNT is below 3, so a failing copy is submitted at most
     * four times (initial plus three retries, RETRY_CNT 0→1→2→3); at 3 the failure is recorded as
     * final.
     */
    private static final int MAX_RETRY_CNT = 3;

    @Override
    protected IFileList getFileList(boolean includeSource,HashMap inHash){
        // viewDir passes false and getFile/getFiles pass true for includeSource; callers set the
        // site filetype and working directory before calling this.
        return new FTPMainFrameFileList(includeSource,inHash,getFTPClient(inHash));
    }


    /**
     * ディレクトリ　一覧取得
     * @param inHash HashMap
     * @return File List (Including Directory Info)
     */
     @Override
     @SuppressWarnings("unchecked")
     public List viewDir(HashMap inHash) throws Exception{

        FTPClient ftpClient=null;
        List returnList = new ArrayList();

        try {
            validationCheck(inHash);
            ftpClient = getFTPClient(inHash);
     	   	// z/OS FTP "site filetype=seq" selects dataset transfer mode, as opposed to the jes
     	   	// mode used for job submission below.
     	   	ftpClient.sendCommand("site filetype=seq");
            String dirName = (String) inHash.get("TARGET_PATH");
            logger.println(4,"Remote File Path\t\t\t\t=\t['"+dirName+"']");
            // Quoting the name makes the server treat it as a fully qualified dataset name rather
            // than one prefixed by the login's default qualifier.
            ftpClient.changeWorkingDirectory("'"+dirName+"'");

			returnList = getFileList(false,inHash).listFiles();
			Collections.sort( returnList,new FileComp(1) );

			return returnList;

        } catch(Exception e){
            inHash.put("ERROR_MSG",e.getMessage());
            throw e;
        }
    }

    /**
     * ディレクトリ　一覧取得
     * @param inHash HashMap
     * @return Directory List (Only Directory)
     */
     @Override
     @SuppressWarnings("unchecked")
     public List getDirectorys( HashMap inHash ) throws Exception {
        FTPClient ftpClient=null;
        List returnList = new ArrayList();

        try {
            validationCheck(inHash);
		
            ftpClient = getFTPClient(inHash);
     	   	ftpClient.sendCommand("site filetype=seq");
     		
            String dirName = (String) inHash.get("TARGET_PATH");
            logger.println(4,"Remote File Path\t\t\t\t=\t['"+dirName+"']");
            String incFilter = (String) inHash.get("INC_FILTER");
            String excFilter = (String) inHash.get("EXC_FILTER");
            logger.println(4,"Include Filter\t\t\t\t=\t["+incFilter+"]");
            logger.println(4,"Exclude Filter\t\t\t\t=\t["+excFilter+"]");

            // Both filter strings may be null; how null is handled is left to DirectoryFilter.
            FilenameFilter filter = new DirectoryFilter(incFilter,excFilter);

            // The target itself is only included when it passes the filter, which is asked about
            // the File alone with a null name.
            if( filter.accept(new File(dirName), null) ) {
            	returnList.add( dirName );
            }

            // findDirectoryOnly appends to the same list, so an accepted target always precedes
            // its subdirectories in the result.
            returnList = findDirectoryOnly(ftpClient,dirName,returnList,incFilter,excFilter);

			return returnList;

        } catch(Exception e){
            inHash.put("ERROR_MSG",e.getMessage());
            throw e;
        }
    }

    /**
     * 単独ファイル　取得
     * @param inHash HashMap
     * @return File Model
     */
     @Override
     @SuppressWarnings("unchecked")
     public FileModel getFile(HashMap inHash) throws Exception{

        FTPClient ftpClient=null;
        FileModel fileModel = null;

        try {
            validationCheck(inHash);

			String fileName = (String) inHash.get("TARGET_FILE");
            String filePath = (String) inHash.get("TARGET_PATH");
            // Every slash is stripped before quoting, e.g. "/HLQ.SRC/" becomes "'HLQ.SRC'";
            // TARGET_PATH must be set or replaceAll throws.
            filePath = "'"+filePath.replaceAll("/","")+"'";

            logger.println(4,"Library Name\t\t\t\t=\t["+filePath+"]");
            logger.println(4,"Remote File Name\t\t\t\t=\t["+fileName+"]");
            ftpClient = getFTPClient(inHash);
            ftpClient.sendCommand("site filetype=seq");
            ftpClient.sendCommand("type e"); // EBCDIC転送モードへ変更
            ftpClient.changeWorkingDirectory(filePath);

			// The quoted library name and bare member name are handed to the list, which reads
			// under the EBCDIC transfer type set above.
			fileModel = getFileList(true,inHash).getFileModel(filePath,fileName);

			return fileModel;

        } catch(Exception e){
            inHash.put("ERROR_MSG",e.getMessage());
            throw e;
        }
    }

    /**
     * ファイル　一覧取得（複数ファイル）
     * @param inHash HashMap
     * @return File List (Including Directory Info)
     */
     @Override
     @SuppressWarnings("unchecked")
     public List getFiles(HashMap inHash) throws Exception{

        FTPClient ftpClient=null;
        List returnList = new ArrayList();

        try {
            validationCheck(inHash);

            ftpClient = getFTPClient(inHash);
            ftpClient.sendCommand("site filetype=seq");
            String dirName = (String) inHash.get("TARGET_PATH");
            logger.println(4,"Remote File Path\t\t\t\t=\t['"+dirName+"']");

			// Unlike getFile, which uses "type e", contents here are fetched in image mode, so
			// bytes arrive without code page conversion.
			ftpClient.setFileType( FTP.BINARY_FILE_TYPE ); //image mode
			ftpClient.changeWorkingDirectory("'"+dirName+"'");

			returnList = getFileList(true,inHash).listFiles();

            logger.println(4,"File Count\t\t\t\t=\t["+returnList.size()+"]");

			return returnList;

        } catch(Exception e){
            inHash.put("ERROR_MSG",e.getMessage());
            throw e;
        }
    }
	/**
	 * 子Folder作成メソッド
	 * @param inHash HashMap
	 * @return 作成結果
	 */
	 @Override
	 public boolean makeDir(HashMap inHash) throws Exception{

		FTPClient ftpClient=null;
		boolean returnValue = false;
		String replyString = "";

		try {
			validationCheck(inHash);
			ftpClient = getFTPClient(inHash);
			ftpClient.sendCommand("site filetype=seq");
			String dirName = (String) inHash.get("TARGET_PATH");
			logger.println(4,"Remote File Path\t\t\t\t=\t['"+dirName+"']");
			// The boolean from makeDirectory is returned as is; the reply text is only logged and
			// never inspected.
			returnValue = ftpClient.makeDirectory("'"+dirName+"'");

			replyString = StringHelper.nvl( ftpClient.getReplyString(), "" );
			logger.println(4,"Reploy String = ["+replyString+"]");

			return returnValue;
		} catch(Exception e){
			inHash.put("ERROR_MSG",e.getMessage());
			throw e;
		}
	}
	/**
	 * ファイル作成メソッド
	 * @param inHash HashMap
	 * @return 作成結果
	 */
	 @Override
	 public boolean createFile(HashMap inHash) throws Exception{

		FTPClient ftpClient=null;
		boolean returnValue = false;

		try {
			validationCheck(inHash);

			String fileName = (String) inHash.get("TARGET_FILE");
			String filePath = null;
			byte[] sources = (byte[]) inHash.get("FILE_SOURCE");


			ValidationHelper.validNull(fileName,"File name (with path) is null");

			// TARGET_FILE holds library and member joined by the last slash: "HLQ.SRC/PROG1" gives
			// path "HLQ.SRC" and name "PROG1"; with no slash lastIndexOf returns -1 and substring
			// throws.
			filePath = fileName.substring(0,fileName.lastIndexOf("/"));
			fileName = fileName.substring(fileName.lastIndexOf("/")+1);

			ftpClient = getFTPClient(inHash);
			ftpClient.sendCommand("site filetype=seq");

			if( sources != null ) {
				logger.println(4,"Remote file source length\t=\t["+sources.length+"]");
			}
			filePath = "'"+filePath+"'";

			logger.println(4,"Library Name\t\t\t\t=\t["+filePath+"]");
			logger.println(4,"Remote File Name\t\t\t\t=\t["+fileName+"]");

			ftpClient.setFileType( FTP.BINARY_FILE_TYPE ); //Image mode

			ftpClient.changeWorkingDirectory(filePath);
			logger.println(4,"Remote Current Diretory\t=\t["+ftpClient.printWorkingDirectory()+"]");

			// FILE_SOURCE bytes are sent unchanged in image mode; the null check above only guards
			// the length log.
			returnValue = ftpClient.storeFile( fileName, new ByteArrayInputStream(sources) );
			String replyString = StringHelper.nvl( ftpClient.getReplyString(), "" );
			logger.println(4,"Reply String\t\t\t=\t["+replyString+"]");
			// The reply text, not storeFile's boolean, decides success: only the exact "250
			// Transfer completed successfully" passes, so even a truncation notice is a failure.
			// The outer catch then replaces ERROR_MSG with the exception message, which contains
			// endpoint, file and reply.
			if( replyString.indexOf("250 Transfer completed successfully")<0 ) {
				returnValue = false;
				inHash.put("ERROR_MSG",replyString);
				throw new Exception( "Fail to transfer file : ["+inHash.get("TARGET_IP")+":"+inHash.get("TARGET_PORT")+"] "+ inHash.get("TARGET_FILE") + "\n" + replyString );
			}
			return returnValue;
		} catch(Exception e){
			inHash.put("ERROR_MSG",e.getMessage());
			throw e;
		}
	}

	/**
	 * ファイル削除メソッド
	 * @param inHash HashMap
	 * @return 削除結果
	 */
	 @Override
	 public boolean deleteFile(HashMap inHash) throws Exception{

		FTPClient ftpClient=null;
		boolean returnValue = false;
		boolean isNewFtpClient = true;

		try {
			validationCheck(inHash);

			ftpClient = getFTPClient(inHash);
			ftpClient.sendCommand("site filetype=seq");


			String fileName = (String) inHash.get("TARGET_FILE");
			String filePath = null;

			// Same last-slash split as createFile: the part before the slash is quoted as the
			// library and the rest is the member.
			filePath = fileName.substring(0,fileName.lastIndexOf("/"));
			fileName = fileName.substring(fileName.lastIndexOf("/")+1);
			filePath = "'"+filePath+"'";
			logger.println(4,"Library Name\t\t\t\t=\t["+filePath+"]");
			logger.println(4,"Remote File Name\t\t\t\t=\t["+fileName+"]");

			ftpClient.changeWorkingDirectory(filePath);
			logger.println(4,"Remote Current Diretory\t=\t["+ftpClient.printWorkingDirectory()+"]");
			returnValue = ftpClient.deleteFile(fileName);
			String replyString = StringHelper.nvl( ftpClient.getReplyString(), "" );
			logger.println(4,"Reploy String = ["+replyString+"]");
			// A non-250 reply is an error unless it says "does not exist"; deleting an absent
			// member returns deleteFile's result (false for a non-positive reply) instead of
			// throwing.
			if( !replyString.startsWith("250 ") ) {
				if( replyString.indexOf("does not exist") < 0 ) {
					throw new Exception( replyString );
				}
			}
			return returnValue;

		} catch(Exception e){
			inHash.put("ERROR_MSG",e.getMessage());
			throw e;
		}
	}


	/**
	 * COPY JCLをサブミットし、リモートでファイルをコピーする
	 * @param inHash HashMap
	 * @return Job Result List
	 */
	 @Override
	 @SuppressWarnings("unchecked")
	 public List copyFileAtRemote(HashMap inHash) throws Exception{

		FTPClient ftpClient = null;
		boolean isNewFtpClient = true;

		List jobList = new ArrayList();
		List returnList = new ArrayList();

		try {
			validationCheck(inHash);
			List copyList = (List) inHash.get("COPY_LIST");

			// A missing or empty COPY_LIST returns an empty list before any connection is made.
			if( copyList==null || copyList.size()==0 ) return returnList;

			ftpClient = getFTPClient(inHash);
			ftpClient.sendCommand("site filetype=jes");

			HashMap jobHash = null;

			//submit 処理
			for( int i = 0;i<copyList.size();i++ ) {
				jobHash = (HashMap) copyList.get(i);

				String fromPath = StringHelper.evl( jobHash.get("FROM_PATH"), "" );
				String toPath = StringHelper.evl( jobHash.get("TO_PATH"), "" );
				String resName = StringHelper.evl( jobHash.get("RES_NAME"), "" );

				// Entries lacking FROM_PATH, TO_PATH or RES_NAME are skipped and never appear in
				// the returned list.
				if( "".equals( fromPath ) || "".equals( toPath ) || "".equals( resName ) ) {
					logger.println(1,"Resource FROM_PATH or TO_PATH or RES_NAME is empty : RES_NAME=" + resName );
					continue;
				}

				try {
					// submit returns the same map it was given, now carrying JOBNAME and JOBID.
					jobList.add( submit( ftpClient, jobHash ) );
				} catch( Exception e ) {
					e.printStackTrace();

					// A failed submission does not stop the loop: the entry is queued with RESULT
					// "F" so the polling phase reports it without fetching output.
					jobHash.put( "RESULT", "F" );
					jobList.add( jobHash );
				}

			}


			//jobResult取得処理
			do {
				// Walking backwards lets jobList.remove(i) drop finished entries without shifting
				// the ones still to be visited this round.
				for( int i = jobList.size() -1; i>= 0; i-- ) {
	
					jobHash = (HashMap) jobList.get(i);
	
					// Missing counters default to zero and are written back, so the exit test and
					// getJobResult always find Integers.
					Integer spoolCnt = jobHash.get("SPOOL_CNT")!=null? (Integer) jobHash.get("SPOOL_CNT") : new Integer(0);
					Integer retryCnt = jobHash.get("RETRY_CNT")!=null? (Integer) jobHash.get("RETRY_CNT") : new Integer(0);
	
					//spoolCntが設定されていない場合、初期化しておく
					jobHash.put( "SPOOL_CNT", spoolCnt );
					jobHash.put( "RETRY_CNT", retryCnt );
	
					try {
						if( jobHash.get( "RESULT" ) == null ) {
							// getJobResult updates this map in place, incrementing SPOOL_CNT or
							// resetting it to 0 on a retry, so the counters are read again below.
							jobHash = getJobResult( ftpClient, jobHash );
						} else {
							jobHash.put( "IS_FINISHED", "Y" );
						}
	
						spoolCnt = jobHash.get("SPOOL_CNT")!=null? (Integer) jobHash.get("SPOOL_CNT") : new Integer(0);
						retryCnt = jobHash.get("RETRY_CNT")!=null? (Integer) jobHash.get("RETRY_CNT") : new Integer(0);
						
						// An entry leaves the queue when finished, after 20 polls, or when
						// RETRY_CNT exceeds 3. A job whose output stays unavailable leaves at
						// SPOOL_CNT 20 without a RESULT key, because getJobResult returns early on
						// those 550 replies.
						if(  "Y".equals( StringHelper.evl( jobHash.get("IS_FINISHED"), "" ) ) || spoolCnt.intValue() >= MAX_SPOOL_CNT || retryCnt.intValue() > MAX_RETRY_CNT ) {
							logger.println(128,"Job Result\n"+StringHelper.evl( jobHash.get("BUILD_RESULT_CONSOLE"), "" ));
							// Job output is logged once and then removed, so the returned maps do
							// not carry the console text.
							jobHash.remove("BUILD_RESULT_CONSOLE");
	
							returnList.add( jobHash );
							jobList.remove(i);
						}
					} catch(Exception e) {
						// Any exception from getJobResult ends the whole wait, abandoning entries
						// still queued.
						throw e;
					}
				}
				if( jobList.size() > 0 ) {
					// Sleeps only when entries remain, giving the server about a second between
					// polling rounds.
					Thread.sleep(1000);
				}
			} while( jobList.size() > 0 );

			return returnList;
		} catch (Exception e) {
			logger.println(4,"COPY FAILED BY FOLLOWING CAUSE : " + e.getMessage() );
			throw e;
		}
	}

	/**
	 * サブミットする
	 * @param ftpClient
	 * @param inHash
	 * @return inHash
	 * @throws Exception
	 */
	private HashMap submit( FTPClient ftpClient, HashMap inHash ) throws Exception {
		logger.println(4,"FTPMainFrameFileManager.submit() Started!! ");
		ByteArrayInputStream jclSource=null;
		try {

			validationCheck(inHash);

			ftpClient.sendCommand("site filetype=jes");


			String ftpId = StringHelper.evl( inHash.get("FTP_ID"), "" );
			String fromPath = StringHelper.evl( inHash.get("FROM_PATH"), "" );
			String toPath = StringHelper.evl( inHash.get("TO_PATH"), "" );
			String resName = StringHelper.evl( inHash.get("RES_NAME"), "" );

			//Job Name 生成 (8桁に足りないところは空白でRPAD)
			HashMap jobNameInHash = new HashMap();
			jobNameInHash.put("PREFIX", ftpId );
			jobNameInHash.put("SUFFIX", "" );
			// The name is built from FTP_ID alone; the padded 8-character form goes into the JCL
			// and the FTP store, the trimmed form into JOBNAME for matching output lines.
			String jobName = JobNameHelper.getJobName( jobNameInHash );
			jobName = StringHelper.rpad( jobName, 8, ' ' );

			//jobNameを設定
			inHash.put("JOBNAME", jobName.trim() );

			//JCL テンプレートからJCLクリエイト
			String jclFile = "COPY.tpl";
			// The template directory is the BLD_TPL_ROOT entry of cf.path.info, and the template
			// text is decoded with CFOptionHelper's encoding.
			String jclTemplatePath = PropertyService.getInstance().getProperty("cf.path.info","BLD_TPL_ROOT");
			String jclTemplate = new String( FileManager.viewFile(jclTemplatePath + "/" + jclFile), CFOptionHelper.getEncoding() );

			// These replacements use regular expressions, so each value is quoted to keep a '$' or
			// '\' in a path or resource name literal. The template's @ placeholders are escaped for
			// the pattern.
			jclTemplate = jclTemplate.replaceAll("\\@JOBNAME", Matcher.quoteReplacement( jobName ) );
			jclTemplate = jclTemplate.replaceAll("\\@FROMDSET", Matcher.quoteReplacement( fromPath ) );
			jclTemplate = jclTemplate.replaceAll("\\@TODSET", Matcher.quoteReplacement( toPath ) );
			jclTemplate = jclTemplate.replaceAll("\\@RESNAME", Matcher.quoteReplacement( resName ) );

			logger.println(128,"JCL Content\n" + jclTemplate );

			//JCL SOURCE 生成
			jclSource = new ByteArrayInputStream(jclTemplate.getBytes());

			logger.println(4,"Will Be Put Copy JCL [JOBNAME = "+jobName+"]" );
			logger.println(4,"Copy Member ["+resName+"] : From '"+fromPath+"' To '"+toPath+"'" );

			// In filetype=jes mode, storing a file submits its contents as a batch job.
			ftpClient.storeFile(jobName,jclSource);

			String replyString = StringHelper.nvl( ftpClient.getReplyString(), "" );
			logger.println(4,"Reploy String = ["+replyString+"]");

			// Both the normal and the truncation completion replies count as a submission; any
			// other reply throws, and the outer catch stores the message in BUILD_RESULT_CONSOLE.
			if( replyString.indexOf("250 Transfer completed successfully")<0 && replyString.indexOf("250 Transfer completed (data was truncated)")<0 ) {
				throw new Exception( "Fail to submit JCL [" + inHash.get("TARGET_IP") + "]" + "\n" + replyString );
			}

			//JCL SUBMIT时 返回JOBID
			ByteArrayInputStream byteIn = null;
			InputStreamReader sr = null;
			BufferedReader br = null;

			try{
				String replyLine = null;

				byteIn = new ByteArrayInputStream( replyString.getBytes() );
				sr = new InputStreamReader(byteIn);
				br = new BufferedReader(sr);

				while( (replyLine = br.readLine()) != null ) {
					// Each reply line is converted through CFOptionHelper's encoding before the
					// JES marker is searched for.
					replyLine = new String (replyLine.getBytes(CFOptionHelper.getEncoding()));  //エンコーディング変換

					if( replyLine != null && replyLine.indexOf("250-It is known to JES as")>=0 ) {
						// The job id is the rest of the marker line, e.g. "250-It is known to JES
						// as JOB01234" gives "JOB01234". If no line matches, JOBID keeps any
						// earlier value, and getJobResult treats a missing one as a failure.
						String jobId = replyLine.substring( "250-It is known to JES as".length() ).trim();
						logger.println(4,"JOBID = " + jobId );
						inHash.put("JOBID",jobId);
						break;
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				// The outer catch replaces this text with the wrapped exception's message, which
				// is what ends up in BUILD_RESULT_CONSOLE.
				inHash.put( "BUILD_RESULT_CONSOLE", "JCL submit is success, but fail to get return message :" + e.getMessage() );
				throw new Exception("JCL submit is success, but : " + e.getMessage());
			} finally {
				if( br != null ) {
					try {
						br.close();
					} catch( Exception e ) {}
				}
				if( sr != null ) {
					try {
						sr.close();
					} catch( Exception e ) {}
				}
				if( byteIn != null ) {
					try {
						byteIn.close();
					} catch( Exception e ) {}
				}

			}
		} catch( Exception e ) {
			logger.println(1,"COPY FAIL BY FOLLOWING CAUSE : " + e.getMessage() );
			inHash.put( "BUILD_RESULT_CONSOLE", e.getMessage() );
			throw e;
		} finally {
			if( jclSource != null ) {
				try {
					jclSource.close();
				} catch( Exception e ) {}
			}
		}
		// Returns the same map it received, so callers and the job queue see the new JOBNAME and
		// JOBID.
		return inHash;
	}



	@SuppressWarnings("unchecked")
	private HashMap getJobResult( FTPClient ftpClient, HashMap jobHash ) throws Exception {

		logger.println(4,"FTPMainFrameFileManager.getJobResult() Started!! ");
		ByteArrayOutputStream bout = null;

		try {
			String jobId = StringHelper.evl( jobHash.get("JOBID"), "" );
			String jobName = StringHelper.evl( jobHash.get("JOBNAME"), "" );

			// An empty id, JES's "*UNKNOWN" id or an empty job name cannot be polled, so the copy
			// is finished immediately as a failure.
			if( "".equals( jobId ) || "*UNKNOWN".equals( jobId ) || "".equals( jobName ) ) {
				logger.println(4,"JOBID or JOBNAME is wrong\n" + jobHash );

				//JOBID 取得出来ない為　コピー失敗判断
				String buildResultConsole = "";
				buildResultConsole = buildResultConsole + "JOBID or JOBNAME is wrong\n";
				// The header prefixes the message built above; the "Copy Result" label is the
				// cf.success.type property for the result code, with the code itself as the
				// fallback.
				buildResultConsole =
					"----------------------------------------------------------------------\n" +
					" JOBID : " + jobId + "\n" +
					" Copy Result : " + StringHelper.evl( PropertyService.getInstance().getProperty("cf.success.type","F"),"" ) + "\n" +
					"----------------------------------------------------------------------\n" +
					buildResultConsole;

				jobHash.put( "RESULT", "F" );
				jobHash.put( "BUILD_RESULT_CONSOLE", buildResultConsole );
				jobHash.put( "IS_FINISHED", "Y" );

				return jobHash;
			}

			Integer spoolCnt = jobHash.get("SPOOL_CNT")!=null? (Integer) jobHash.get("SPOOL_CNT") : new Integer(0);
			Integer retryCnt = jobHash.get("RETRY_CNT")!=null? (Integer) jobHash.get("RETRY_CNT") : new Integer(0);

			// Every call counts as one poll before output is fetched, including polls that find no
			// output yet.
			spoolCnt = new Integer( spoolCnt.intValue() + 1 );
			jobHash.put( "SPOOL_CNT", spoolCnt );
			logger.println(128,"SPOOL_CNT = " + spoolCnt );
			logger.println(128,"RETRY_CNT = " + retryCnt );

			ftpClient.sendCommand( "lcd "  + PropertyService.getInstance().getProperty("cf.path.info","BLD_TPL_ROOT") );
			ftpClient.sendCommand( "site filetype=jes" );

			logger.println(4,"Get copy Result" );
			bout = new ByteArrayOutputStream();
			// In jes mode, retrieving by job id downloads that job's spool output into bout.
			ftpClient.retrieveFile( jobId,bout );

			String replyString = StringHelper.nvl( ftpClient.getReplyString(), "" );
			logger.println(4,"Reploy String = ["+replyString+"]");

			if( replyString.indexOf("250 Transfer completed successfully")<0 && replyString.indexOf("250 Transfer completed (data was truncated)")<0 ) {
				//550 No spool files available for 
				//550 JES cannot find output for 

				if( replyString.indexOf("550 No spool files available for")>= 0 || replyString.indexOf("550 JES cannot find output for")>=0  ) {
					return jobHash;
				} else {
					// Any other non-transfer reply forces the local count to the limit, so the
					// failure branch below runs on this poll.
					spoolCnt = new Integer( MAX_SPOOL_CNT );
				}
			} else {
				jobHash.put( "IS_FINISHED", "Y" );
			}


			// True only in the unexpected-reply case above. It sets RESULT but not IS_FINISHED,
			// and copyFileAtRemote finishes the entry on its next round when it sees RESULT.
			if(  !"Y".equals( StringHelper.evl( jobHash.get("IS_FINISHED"), "" ) ) && spoolCnt.intValue() >= MAX_SPOOL_CNT ) {

				//ログ　提供されなかった場合　異常と判断
				logger.println(1,"Fail to get copy result [" + jobHash.get("TARGET_IP") + "]" + "\n" + replyString );

				String buildResultConsole = "";
				buildResultConsole =  
					"----------------------------------------------------------------------\n" +
					" JOBID : " + jobId + "\n" +
					" Copy Result : " + StringHelper.evl( PropertyService.getInstance().getProperty("cf.success.type","F"),"" ) + "\n" +
					"----------------------------------------------------------------------\n" +
					replyString;
				jobHash.put( "RESULT", "F" );
				jobHash.put( "BUILD_RESULT_CONSOLE", buildResultConsole );

			} else {

				//ログ確認し、成否判断
				ByteArrayInputStream byteIn = null;
				InputStreamReader sr = null;
				BufferedReader br = null;

				try{
					String replyLine = null;
					StringBuffer sb = new StringBuffer();

					byteIn = new ByteArrayInputStream( bout.toByteArray() );
					sr = new InputStreamReader(byteIn);
					br = new BufferedReader(sr);

					boolean isSuccess = true;
					boolean startFlag = false;
					boolean finishFlag = false;

					while( (replyLine = br.readLine()) != null ) {

						//エンコーディング変換
						replyLine = new String ( replyLine.getBytes( CFOptionHelper.getEncoding() ) );

						sb.append( replyLine + "\n" );
						// The job log is ignored until a header line with the job id, then "
						// -JOBNAME ", then " RC " in that order; that header and everything before
						// it are skipped.
						if( startFlag == false && replyLine != null && replyLine.indexOf( jobId ) >= 0 && replyLine.indexOf( " -JOBNAME " ) > replyLine.indexOf( jobId ) && 
								replyLine.indexOf( " RC " ) > replyLine.indexOf( " -JOBNAME " ) ) {
							startFlag = true;
							continue;
						}
						if( startFlag == false ) {
							continue;
						}

						// The end line holds the job id, then the padded job name, then " ENDED ";
						// once seen, no more step lines are checked.
						if( finishFlag == false && replyLine != null && replyLine.indexOf( jobId ) >= 0 && replyLine.indexOf( " " + jobName + " " ) > replyLine.indexOf( jobId ) && 
								replyLine.indexOf( " ENDED " ) > replyLine.indexOf( " " + jobName + " " ) ) {
							finishFlag = true;
							continue;
						}

						// $HASP375 の終了行以外で " -JOBNAME " を含むステップ行のRCを確認し、00以外ならコピー失敗と判断
						if( finishFlag == false && (( replyLine.indexOf( jobId ) < 0 || !( replyLine.indexOf( "$HASP375" ) > replyLine.indexOf( jobId ) && 
								replyLine.indexOf( " " + jobName + " " ) > replyLine.indexOf( "$HASP375" ) ) )) && replyLine.indexOf( jobId ) >= 0 && 
								replyLine.indexOf( " -" + jobName + " " ) >= 0 ) {
							// RC is read from fixed columns 47–53 of the step line, e.g. "00"
							// passes and anything else fails. A line shorter than 54 characters
							// throws and is handled by the catch below as a failure.
							String rc = replyLine.substring(47,54).trim();
							if( !"00".equals(rc) ) {
								logger.println(4,"JOBID "+jobId+" copy failed, RC = "+rc );
								isSuccess = false;
								finishFlag = true;
							}
						}
					}
					// Without an end line the job is still running, so the IS_FINISHED set earlier
					// is withdrawn and the entry is polled again.
					if( finishFlag==false ) {
						jobHash.remove("IS_FINISHED");
					}
					if( finishFlag==true ){

						if( !isSuccess && retryCnt.intValue() < MAX_RETRY_CNT ) {
							logger.println(4,"Copy failed and retry" );
							try {
								// Resubmission reuses this map, replacing JOBNAME and JOBID. If
								// submit throws, the old JOBID remains and the next poll reads
								// that same job's output again.
								jobHash = submit( ftpClient, jobHash );
							} catch(Exception e ) {
								e.printStackTrace();
							}
							jobHash.put( "RETRY_CNT", new Integer( retryCnt.intValue()+1 ) );
							// Counters are updated after the resubmit attempt whether or not it
							// succeeded, so a retry always consumes one of the three.
							jobHash.put( "SPOOL_CNT", new Integer( 0 ) ); //Retryの場合、SpoolCntはあらたにカウントする
							jobHash.remove("IS_FINISHED");
						} else {

							// "S" requires the end line to be reached with no step RC other than
							// "00"; the full job log follows the header in the console text.
							String result = isSuccess ? "S" : "F" ; 

							String buildResultConsole = "";
							buildResultConsole =  buildResultConsole + "\n" + sb.toString();
							buildResultConsole = 
								"----------------------------------------------------------------------\n" +
								" JOBID : " + jobId + "\n" +
								" Copy Result : " + StringHelper.evl( PropertyService.getInstance().getProperty("cf.success.type",result),"" ) + "\n" +
								"----------------------------------------------------------------------\n" +
								buildResultConsole;
							jobHash.put( "RESULT", result );
							jobHash.put( "BUILD_RESULT_CONSOLE", buildResultConsole );
						}
					}
				}catch(Exception e) {
					String buildResultConsole = "";
					buildResultConsole =  buildResultConsole + "\n" + e.getMessage();
					buildResultConsole = 
						"----------------------------------------------------------------------\n" +
						" JOBID : " + jobId + "\n" +
						" Copy Result : " + StringHelper.evl( PropertyService.getInstance().getProperty("cf.success.type","F"),"" ) + "\n" +
						"----------------------------------------------------------------------\n" +
						buildResultConsole;

					jobHash.put( "RESULT", "F" );
					jobHash.put( "BUILD_RESULT_CONSOLE", buildResultConsole );
					logger.println(1,e.getMessage() );
				} finally {
					if( br != null ) {
						try {
							br.close();
						} catch( Exception e ) {}
					}
					if( sr != null ) {
						try {
							sr.close();
						} catch( Exception e ) {}
					}
					if( byteIn != null ) {
						try {
							byteIn.close();
						} catch( Exception e ) {}
					}
				}
			}
			// Returns the same map that was passed in, or the one submit returned after a retry,
			// which is that same object.
			return jobHash;
		} catch(Exception e){
			e.printStackTrace();
			logger.println(1,e.getMessage());
			// Rethrowing here propagates to copyFileAtRemote, which abandons all remaining jobs.
			throw e;
		} finally {
			if( bout != null ) {
				try {
					bout.close();
				} catch( Exception e ) {}
			}
		}
	}
}
