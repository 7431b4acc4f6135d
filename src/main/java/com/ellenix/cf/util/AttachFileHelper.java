/*
 * Stores uploaded attachments on disk, records them in the CF_ATTACH table, and later finds or
 * deletes them again. Upload paths start at the PATH_INFO root for the attach group, followed by
 * yyyy/MMdd, instId, an optional kubun and userId; the getFilePath overloads rebuild the same
 * layout from a stored yyyyMMddHHmmss timestamp. Every save follows the same order. An optional
 * validator class named by CF_OPTIONS/ATTACH_VALID_CLASS runs first, then SecurityUtil checks the
 * file extensions, then the file is written, and encryption through that validator comes last.
 * saveAttachFile and deleteAttachFile use a second layout, attach root/group/yyyyMM/attachId, and
 * keep the disk and the CF_ATTACH rows in step.
 */
package com.ellenix.cf.util;

import com.ellenix.cf.interfaces.attach.DefaultAttachValid;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.express.server.dao.MCommonDAO;
import com.ellenix.express.server.dao.MCommonDAOSingle;
import com.ellenix.express.server.dao.idgen.UUIDHexGenerator;
import com.ellenix.express.util.LocaleHelper;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jspeed.base.http.AttachFileDataSource;
import jspeed.base.http.MultipartRequest;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.DateHelper;

import org.springframework.web.multipart.MultipartHttpServletRequest;

public class AttachFileHelper
{
	public static String saveFile(MultipartRequest req, String attachGroup, String fileFormField, String instId, String userId)
		throws Exception
	{
		// The date parts come from the current time, so an instId of 7 and a userId of "u1" give
		// "<root>/yyyy/MMdd/7/u1".
		String uploadPath = CodeServiceUtil.findCode("PATH_INFO", attachGroup) +
							"/" + DateHelper.currentTime("yyyy")	+ 
							"/" + DateHelper.currentTime("MMdd") + "/" +
							instId + "/" + userId;
		return saveFile(req, uploadPath, fileFormField);
	}
	
	public static String saveFile(MultipartRequest req, String attachGroup, String fileFormField, String instId, String kubun, String userId)
	throws Exception
{
	// This is the same layout with kubun placed between instId and userId, which matches
	// getSaveFilePath.
	String uploadPath = CodeServiceUtil.findCode("PATH_INFO", attachGroup) +
						"/" + DateHelper.currentTime("yyyy")	+ 
						"/" + DateHelper.currentTime("MMdd") + "/" +
						instId +
						"/" + kubun +	
						"/" + userId;
	
	return saveFile(req, uploadPath, fileFormField);
}
	
	public static String saveFile(MultipartRequest req, String uploadPath, String fileFormField)
		throws Exception
	{
		// If the field has no attachment, nothing is checked or written and the method returns
		// null.
		AttachFileDataSource attachFileDS = req.getAttach(fileFormField);

		if(attachFileDS != null) {
			// attach file validation, as in saveFiles
			String className = CodeServiceUtil.findCode("CF_OPTIONS", "ATTACH_VALID_CLASS");
			// The validator is created only when a class name is configured and it is not
			// DefaultAttachValid itself. This single-file path never calls encryptAttach.
			if (className != null && !DefaultAttachValid.class.getName().equals(className)) {
				((DefaultAttachValid)Class.forName(className).newInstance()).checkAttach(new AttachFileDataSource[]{attachFileDS}, uploadPath);
			}
			// A rejected extension throws IOException before upload, so the file is never written
			// to uploadPath. The file keeps its original name.
			String msg = SecurityUtil.checkFileExtension(new String[]{attachFileDS.getName()}, LocaleHelper.getLangCD(req));
			if(msg!=null){
				throw new IOException(msg);
			}
			req.upload(attachFileDS, uploadPath, attachFileDS.getName());
			return attachFileDS.getName();
		}
		return null;
	}

	public static String[] saveFiles(MultipartRequest req, String attachGroup, String fileFormField, String instId, String userId)
		throws Exception
	{
		String uploadPath = CodeServiceUtil.findCode("PATH_INFO", attachGroup) +
							"/" + DateHelper.currentTime("yyyy")	+ 
							"/" + DateHelper.currentTime("MMdd") + "/" +
							instId + "/" + userId;
		return saveFiles(req, uploadPath, fileFormField);
	}
	
	/**
	 * The caller passes yyyy and mmdd, so the folder of an earlier upload can be rebuilt from its
	 * stored date.
	 */
	public static String getSaveFilePath(String attachGroup, String kubun, String instId, String userId, String yyyy, String mmdd){
		return CodeServiceUtil.findCode("PATH_INFO", attachGroup) +
		"/" + yyyy	+ 
		"/" + mmdd + "/" +
		instId +
		"/" + kubun + 
		"/" + userId;
	}
	public static String getSaveFilePath(String attachGroup, String kubun, String instId, String userId){
		return getSaveFilePath(attachGroup, kubun, instId, userId, DateHelper.currentTime("yyyy"), DateHelper.currentTime("MMdd"));
	}
	
	
	public static String[] saveFiles(MultipartRequest req, String attachGroup, String fileFormField, String instId, String kubun, String userId)
	throws Exception
	{
		String uploadPath = getSaveFilePath(attachGroup, kubun, instId, userId);
		return saveFiles(req, uploadPath, fileFormField);
	}
	
	public static String[] saveFiles(MultipartRequest req, String uploadPath, String fileFormField) throws Exception {
		try {
			// The received files are still in a temporary location at this point and only reach
			// uploadPath through req.upload below.
			AttachFileDataSource[] attachFileDSs = req.getAttachFiles(fileFormField);	// 받은 파일들(temp 경로)

			if(attachFileDSs != null && attachFileDSs.length > 0) {
				// attach file validation
				String className = CodeServiceUtil.findCode("CF_OPTIONS", "ATTACH_VALID_CLASS");
				DefaultAttachValid attachValidClass = null;

				if (className != null && !DefaultAttachValid.class.getName().equals(className)) {
					// do attach file validation
					attachValidClass = (DefaultAttachValid)Class.forName(className).newInstance();
					// The validator sees the whole batch and the target path before any file is
					// written.
					attachValidClass.checkAttach(attachFileDSs,uploadPath);
				}
				
				// 여기서 파일명 체크 처리
				int uploadSize = attachFileDSs.length;
				String[] filesName = new String[uploadSize];
				for(int i=0;i<uploadSize;i++){
					filesName[i] = attachFileDSs[i].getName();
				}
				// All names are checked in one call, so one bad extension rejects the whole batch
				// and none of the files is uploaded.
				String msg = SecurityUtil.checkFileExtension(filesName, LocaleHelper.getLangCD(req));
				if(msg!=null){
					throw new Exception(msg);
				}
				
				// 여기서 file upload 처리
				String[] uploadNames = new String[uploadSize];
				// The returned names keep the order of attachFileDSs. When a validator was
				// configured, each file is encrypted right after it is uploaded.
				for(int i=0;i<uploadSize;i++){
					req.upload(attachFileDSs[i], uploadPath, attachFileDSs[i].getName());
					uploadNames[i] = attachFileDSs[i].getName();
					// encrypt attach file
					if (attachValidClass != null) {
						attachValidClass.encryptAttach(uploadPath, uploadNames[i]);
					}					
				}
				return uploadNames;
			}
			// A missing or empty attachment array gives null, not an empty array.
			return null;
		}
		catch(Exception e){
			throw e;
		}
	}
	
	
	/**
	 * <pre>
	 * save_dir/yyyy/MMdd/instId/userId
	 * </pre>
	 */
	public static String getFilePath(String attachGroup, String saveDate, int instId, String userId) throws Exception {
		// saveDate must be in yyyyMMddHHmmss form. Its first eight digits become the yyyy/MMdd
		// directories that saveFile made at upload time.
		StringBuffer buffer = new StringBuffer();
		buffer.append(CodeServiceUtil.findCode("PATH_INFO", attachGroup));
		buffer.append("/");
		buffer.append(DateHelper.format(saveDate,"yyyyMMddHHmmss","yyyy/MMdd"));
		buffer.append("/");
		buffer.append(instId);
		buffer.append("/");
		buffer.append(userId);
		return buffer.toString();
	}
	/**
	 * toString is called on attachGroup and saveDate, so a null in either throws
	 * NullPointerException. A null userId is appended as the text "null".
	 */
	public static String getFilePath(String attachGroup, Object saveDate, int instId, Object userId) throws Exception {
		StringBuffer buffer = new StringBuffer();
		buffer.append(CodeServiceUtil.findCode("PATH_INFO", attachGroup.toString()));
		buffer.append("/");
		buffer.append(DateHelper.format(saveDate.toString(),"yyyyMMddHHmmss","yyyy/MMdd"));
		buffer.append("/");
		buffer.append(instId);
		buffer.append("/");
		buffer.append(userId);
		return buffer.toString();
	}
	/**
	 * instId is appended through its toString value, so an Integer or a String that holds the same
	 * number gives the same path.
	 */
	public static String getFilePath(Object attachGroup, Object saveDate, Object instId, Object userId) throws Exception {
		StringBuffer buffer = new StringBuffer();
		buffer.append(CodeServiceUtil.findCode("PATH_INFO", attachGroup.toString()));
		buffer.append("/");
		buffer.append(DateHelper.format(saveDate.toString(),"yyyyMMddHHmmss","yyyy/MMdd"));
		buffer.append("/");
		buffer.append(instId);
		buffer.append("/");
		buffer.append(userId);
		return buffer.toString();
	}
	/**
	 * This overload matches the kubun layout of getSaveFilePath and the six-argument saveFiles.
	 */
	public static String getFilePath(Object attachGroup, Object saveDate, Object instId, Object kubun, Object userId) throws Exception {
		StringBuffer buffer = new StringBuffer();
		buffer.append(CodeServiceUtil.findCode("PATH_INFO", attachGroup.toString()));
		buffer.append("/");
		buffer.append(DateHelper.format(saveDate.toString(),"yyyyMMddHHmmss","yyyy/MMdd"));
		buffer.append("/");
		buffer.append(instId);
		buffer.append("/");
		buffer.append(kubun);
		buffer.append("/");
		buffer.append(userId);
		return buffer.toString();
	}

	public static String getAttachFilePath(String attachGroup, String writeDt, String attachId)
		throws Exception
	{
		String attachRoot = PathHelper.findAttachRoot();
		// Only the first six characters of writeDt (yyyyMM) name the month folder. A writeDt
		// shorter than six characters throws StringIndexOutOfBoundsException.
		String filePath = attachRoot + "/" + attachGroup + "/" + writeDt.substring(0,6) + "/" + attachId;
		// Both paths are made canonical so that ".." segments are resolved before the containment
		// check. An attachGroup or attachId that resolves outside the attach root raises
		// IOException.
		File baseDir = new File(attachRoot + "/").getCanonicalFile();
		File target = new File(filePath).getCanonicalFile();
		if (!isWithin(baseDir, target)) {
			throw new IOException("Invalid attach path: " + attachGroup);
		}
		return filePath;
	}

	private static boolean isWithin(File baseDir, File target) {
		// Only the parents of target are walked, so a target equal to baseDir returns false. Any
		// matching ancestor returns true.
		for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(baseDir)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 첨부 파일을 database와 disk에 저장한다.
	 *
	 * @param request 입력 form 객체
	 * @param attach 첨부 파일 객체
	 * @param in 첨부 파일 VO 객체(CF_ATTACH)
	 *
	 */
	public static void saveAttachFile(HttpServletRequest request, AttachFileDataSource attach, HashMap in, BigDecimal userId) throws Exception {
		// The file is written to disk before the CF_ATTACH row is inserted, so a rollback in the
		// catch undoes only the database work.
		MCommonDAO dao = null;

		try {
			// REQUEST is used when the request is neither multipart type. It is also the default
			// when a MultipartRequest has no ATTACH_GROUP.
			String attachGroup = "REQUEST";
			
			MultipartRequest req1 = null;
			MultipartHttpServletRequest req2 = null;
			
			// request가 MultipartRequest인 경우
			if (request instanceof MultipartRequest) {
				req1 = (MultipartRequest)request;
				attachGroup = (String)req1.getString("ATTACH_GROUP", "REQUEST");
			} else if (request instanceof MultipartHttpServletRequest) {
				// request가 MultipartHttpServletRequest인 경우
				req2 = (MultipartHttpServletRequest)request;
				
				attachGroup = req2.getParameter("ATTACH_GROUP");
			}

			// creDt fills WRITE_DT and also picks the yyyyMM folder, so getAttachFilePath can
			// later rebuild the path from the stored row.
			String creDt = DateHelper.currentTime("yyyyMMddHHmmss");
			// On disk the file is named by the generated hex UUID, while ATTACH_NM keeps the
			// original file name.
			String attachId = new UUIDHexGenerator().generate().toString();

			in.put("ATTACH_NM", attach.getName());
			in.put("WRITE_DT", creDt);
			in.put("WRITE_USER_ID", userId);
			in.put("ATTACH_GROUP", attachGroup);
			in.put("ATTACH_ID", attachId);
			
			// attach file validation
			String className = CodeServiceUtil.findCode("CF_OPTIONS", "ATTACH_VALID_CLASS");
			DefaultAttachValid attachValidClass = null;
			String uploadPath = AttachFileHelper.getAttachFilePath((String)in.get("ATTACH_GROUP"), creDt, attachId);
			// uploadDir is uploadPath up to and including its last slash. The MultipartRequest
			// branch passes this directory plus attachId, and the Spring branch writes to the full
			// uploadPath.
			String uploadDir = uploadPath.substring(0,uploadPath.lastIndexOf("/")+1);
			
			if (className != null && !DefaultAttachValid.class.getName().equals(className)) {
				// do attach file validation
				attachValidClass = (DefaultAttachValid)Class.forName(className).newInstance();
				attachValidClass.checkAttach(new AttachFileDataSource[]{attach}, uploadDir);
			}
			
			// 여기서 파일명 체크 처리
			String msg = SecurityUtil.checkFileExtension(new String[]{attach.getName()}, LocaleHelper.getLangCD(request.getLocale()));
			if(msg!=null){
				throw new Exception(msg);
			}
			
			// 첨부 파일 물리적으로 저장하기
			if (req1 != null)
				req1.upload(attach, uploadDir, attachId);
			else if (req2 != null) {
				FileManager.createFile(attach.getSource(), uploadPath);
			}

			// encrypt attach file
			if (attachValidClass != null) {
				// Encryption runs only after the file is on disk, and it finds the file by
				// directory and attachId.
				attachValidClass.encryptAttach(uploadDir, attachId);
			}
			
			// The DAO is created only after the disk work, so a failure before this point leaves
			// dao null and skips the rollback.
			dao = new MCommonDAO();
			dao.begin();
			dao.executeUpdate("RequestInfoPutAction.CF_ATTACH", in);				// CF_ATTACH에 저장
			dao.commit();

		} catch (Exception e) {
			if (dao != null) {
				// Errors from the rollback are ignored so that the original exception is the one
				// rethrown.
				try {
					dao.rollback();
				} catch (Exception e1) {
				}
			}
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}

	/**
	 * 첨부 파일을 database와 disk에서 삭제한다.
	 *
	 * @param in 첨부 파일 객체(CF_ATTACH).<br>단, 반드시 다음 값은 포함 되어야 한다.<br>ATTACH_ID
	 *
	 */
	public static void deleteAttachFile(HashMap in) throws Exception {
		// ATTACH_ID in the map must be a String. If no row matches, the method returns without
		// changing anything.
		MCommonDAO dao = null;
		try {
			String attachId = (String)in.get("ATTACH_ID");
			dao = new MCommonDAO();

			// The row is read first because its ATTACH_GROUP picks the mapping table and its
			// WRITE_DT is needed to rebuild the file path.
			CacheResultSet crs = dao.executeQuery("RequestInfoSingleGetAction.CF_ATTACH", in);

			if (crs.next()) {
				dao.begin();
				dao.executeUpdate("RequestInfoDeleteAction.CF_ATTACH", in);
				
				String attachGroup = crs.getString("ATTACH_GROUP");
				
				// Each group removes its row from its own mapping table. Any other group,
				// including null, is treated as CR.
				if("BBS".equals(attachGroup)){
					dao.executeUpdate("RequestInfoDeleteAction.CF_ATTACH_BBS_MAP", in);
				}
				// attachGroup이 DEPLOY인경우
				else if ("DEPLOY".equals(attachGroup)) {
					dao.executeUpdate("RequestInfoDeleteAction.CF_ATTACH_DEPLOY_MAP", in);
				}
				// attachGroup이 TESTCASE인경우
				else if ("TESTCASE".equals(attachGroup)) {
					dao.executeUpdate("RequestInfoDeleteAction.CF_ATTACH_TESTCASE_MAP", in);
				}
				// attachGroup이 TEST_RESULT인경우
				else if ("TEST_RESULT".equals(attachGroup)) {
					dao.executeUpdate("RequestInfoDeleteAction.CF_ATTACH_TEST_RESULT_MAP", in);
				}
				// attachGroup이 ISSUE인경우
				else if ("ISSUE".equals(attachGroup)) {
					dao.executeUpdate("RequestInfoDeleteAction.CF_ATTACH_ISSUE_MAP", in);
				}
				// 일반적인 경우(CR)
				else {
					dao.executeUpdate("RequestInfoDeleteAction.CF_ATTACH_CR_MAP", in);
				}
				
				// The commit comes before the file is removed, so a failure to delete the file
				// does not bring the rows back.
				dao.commit();

				// 파일 삭제 하기
				String filePath = getAttachFilePath(crs.getString("ATTACH_GROUP"), crs.getString("WRITE_DT"), attachId);
				File attachFile = new File(filePath);

				if (attachFile.exists()) {
					try {
						attachFile.delete();
					} catch (Exception e) {
						// deleteOnExit is used only if delete throws. A delete that just returns
						// false leaves the file in place.
						attachFile.deleteOnExit();
					}
				}
			}

		} catch (Exception e) {
			if (dao != null) {
				try {
					dao.rollback();
				} catch (Exception e1) {
				}
			}
			throw e;
		} finally {
			DBHelper.release(dao);
		}
	}

	/**
	 * 파일 ID에 해당하는 파일경로를 추출한다.
	 *
	 * @param attachId 첨부 파일 ID(CF_ATTACH.ATTACH_ID).<br>단, CF_ATTACH 테이블에 있어야 한다.
	 *
	 */
	public static HashMap getAttachFilePathByAttachId(String attachId) throws Exception {
		// Returns null when no row matches. Otherwise it returns the row's columns plus FILE_PATH,
		// built the same way deleteAttachFile locates the file.
		HashMap fileMap = null;
		
		try {
			HashMap inHash = new HashMap();
			inHash.put("ATTACH_ID", attachId);

			CacheResultSet crs = (CacheResultSet) (new MCommonDAOSingle()).executeQuery("RequestInfoSingleGetAction.CF_ATTACH", inHash);

			if (crs.next()) {
				fileMap = (HashMap)crs.getMap();
				fileMap.put("FILE_PATH", getAttachFilePath(crs.getString("ATTACH_GROUP"), crs.getString("WRITE_DT"), attachId));
			}
			
			return fileMap;
		} catch (Exception e) {
			throw e;
		}
	}
}
