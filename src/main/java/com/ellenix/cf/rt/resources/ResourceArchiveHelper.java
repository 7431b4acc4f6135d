/*
 * Packs resource contents into zip archives and unpacks them. Two methods write a zip file to disk
 * from a list of resource maps. The first takes bytes from the view-source runner or from a
 * per-collection adaptor, and the second reads files under a branch root. The byte-array pair
 * compresses one named entry in memory and reads back the first entry of a zip. Each writer sets
 * the CF_OPTIONS/ZIP_ENCODING code as the entry-name encoding when that code is non-empty.
 */
package com.ellenix.cf.rt.resources;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.resources.adaptor.AdaptorFactory;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.rt.resources.run.ViewSourceRun;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipInputStream;

import jspeed.base.log.LogService;
import jspeed.base.util.StringHelper;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * zip 압축 및 해제.
 *
 */
public class ResourceArchiveHelper {

	public static final String RCS_ID = "$Id: $";

	/**
	 * 선택 소스 zip으로 묶어서 추출하는 함수.
	 * @param archiveRoot 저장될 위치.
	 * @param archiveName 저장될 zip 명.
	 * @param archiveList 추출하고자 하는 소스 정보 Map List
	 * @return 생성된 zip명.
	 * @throws Exception
	 */
	public static String archiveResource(String archiveRoot, String archiveName, List archiveList) throws Exception {

		ZipOutputStream zipOut = null;
		ByteArrayInputStream in = null;
		// Created only when the first non-"D" entry needs it, and released in the finally block.
		CFCommonDAO dao = null;

		try {

			// The directory must exist before createTempFile places the archive inside it.
			if ( !FileManager.exists(archiveRoot) )
				FileManager.makeDir(archiveRoot);

			String exportName = archiveRoot + "/" + archiveName + ".zip";
			IResourceAdaptor repAdaptor = null;
			ViewSourceRun viewSourceRun = ResourceRunner.getInstance().getViewSourceRun();
			// createTempFile inserts generated characters between the prefix and ".zip", so the
			// archive name differs from archiveName. The prefix must be at least three characters
			// long, or File.createTempFile throws.
			File tempZip = File.createTempFile(archiveName, ".zip", new File(archiveRoot));

			byte[] buf = new byte[1024];
			zipOut = new ZipOutputStream(new FileOutputStream(tempZip));
			// The code is looked up twice: once to test that it is non-empty and once to apply it.
			if(!StringHelper.isNull(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "ZIP_ENCODING"), ""))) {
				zipOut.setEncoding(CodeServiceUtil.findCode("CF_OPTIONS", "ZIP_ENCODING"));
			}

			String fileName = null;
			String zipEntryFileName = null;
			int size = archiveList.size();
			HashMap m = null;
			byte[] source = null;
			// Caches one adaptor per COLLECT_ID, so a list with many entries from one collection
			// asks AdaptorFactory only once.
			HashMap adaptorMap = new HashMap();
			for ( int i = 0 ; i < size ; i++ ) {

				m = (HashMap)archiveList.get(i);

				// REP_TYPE "D" entries take their bytes from the view-source runner. All other
				// entries take FILE_SOURCE from the adaptor's findVersion result.
				if ( "D".equals(m.get("REP_TYPE")) ) {
					source = viewSourceRun.getSource(m);
				} else {
					String collectId = m.get("COLLECT_ID").toString();
					if ( adaptorMap.get(collectId) == null ) {
						repAdaptor = AdaptorFactory.getInstance().getAdaptorByType(m.get("COLLECT_ID").toString());
						adaptorMap.put(collectId, repAdaptor);
					} else {
						repAdaptor = (IResourceAdaptor)adaptorMap.get(collectId);
					}

					if ( dao == null ) dao = new CFCommonDAO();
					HashMap resMap = repAdaptor.findVersion(dao, m);
					source = (byte[])resMap.get("FILE_SOURCE");
				}

				// The parts are joined with no separator added, so the slashes come from the map
				// values. For example, COLLECT_NAME "app", ORG_RES_PATH "/src/" and RES_NAME
				// "A.java" give "/app/src/A.java".
				zipEntryFileName = "/" + m.get("COLLECT_NAME") + m.get("ORG_RES_PATH") + m.get("RES_NAME");

				in = new ByteArrayInputStream(source);

				zipOut.putNextEntry(new ZipEntry(zipEntryFileName));

				int len;
				// Copies the entry in chunks of up to 1024 bytes; read returns -1 at the end of
				// the source.
				while ( (len = in.read(buf) ) > 0 ) {
					zipOut.write(buf, 0, len);
				}

				zipOut.closeEntry();
				in.close();
			}

			// Returns only the generated file name, so callers must join it with archiveRoot to
			// reach the file.
			return tempZip.getName();
		} catch ( Exception e ) {
			throw e;
		} finally {
			DBHelper.release(dao);
			if ( in != null ) try { in.close(); } catch ( Exception ex ) {}
			// Closing the zip stream writes the central directory; until then the temp file is not
			// a complete zip.
			if ( zipOut != null ) try { zipOut.close(); } catch ( Exception ex ) {}
			if ( zipOut != null ) try { zipOut.closeEntry(); } catch ( Exception ex ) {}
		}
	}

	/**
	 * 브랜치 배포 프로젝트의 산출물을 압축하는 함수.
	 * @param archivePath 저장될 위치.
	 * @param archiveName 저장될 zip 명.
	 * @param branchRoot 브랜치 소스 위치.
	 * @param archiveList 추출하고자 하는 소스 정보 Map List
	 * @return 생성된 zip 경로.
	 * @throws Exception
	 */
	public static String archiveBranchResource(String archivePath, String archiveName, String branchRoot, List archiveList) throws Exception{
		ZipOutputStream zipOut = null;
		FileInputStream in = null;

		try{
			if ( !FileManager.exists(archivePath) )
					FileManager.makeDir(archivePath);

			// The name is used as given, and no ".zip" suffix is added here.
			String exportName = archivePath + "/" + archiveName;
			LogService.getInstance().getLogger().println(128, "Start Archive Name=" + exportName);

			byte[] buf = new byte[1024];
			zipOut = new ZipOutputStream(new FileOutputStream(exportName));
			if(!StringHelper.isNull(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "ZIP_ENCODING"), ""))) {
				  zipOut.setEncoding(CodeServiceUtil.findCode("CF_OPTIONS", "ZIP_ENCODING"));
			 }

			String fileName = null;
			String zipEntryFileName = null;
			int size = archiveList.size();
			HashMap map = null;
			for(int i = 0; i < size; i++){
				map =(HashMap) archiveList.get(i);

				// The same relative path serves as the entry name and, after branchRoot, as the
				// file to read. For example, branchRoot "/br" with "/web/" and "a.jsp" reads
				// "/br/web/a.jsp" into entry "/web/a.jsp".
				zipEntryFileName = map.get("RES_PATH").toString() + map.get("RES_NAME").toString();
				fileName = branchRoot + zipEntryFileName;
				in = new FileInputStream(fileName);
				zipOut.putNextEntry(new ZipEntry(zipEntryFileName));

				int len;
				while ( (len = in.read(buf) ) > 0 ) {
					zipOut.write(buf, 0, len);
				}

				zipOut.closeEntry();
				in.close();
			}

			LogService.getInstance().getLogger().println(128, "End Archive Name=" + exportName);

			// Unlike the list archiver above, this returns the full path it wrote.
			return exportName;
		} catch ( Exception e ) {
			throw e;
		} finally {
			if ( in != null ) try { in.close(); } catch ( Exception ex ) {}
			if ( zipOut != null ) try { zipOut.close(); } catch ( Exception ex ) {}
			if ( zipOut != null ) try { zipOut.closeEntry(); } catch ( Exception ex ) {}
		}
	}

	/**
	 * 압축되지 않은 배열을 압축하는 함수.
	 * @param source 압축될 내용 배열.
	 * @param resId 압축될 정보의 명
	 * @return 압축된 배열.
	 * @throws Exception
	 */
	public static byte[] archiveResource(byte[] source, String resId) throws Exception {

		ZipOutputStream zipOut = null;
		ByteArrayInputStream in = null;
		ByteArrayOutputStream out = null;

		try {
			// Empty or null input yields an empty array, not a zip holding an empty entry.
			if ( source == null || source.length == 0 ) return new byte[0];
			// A name is required because it becomes the single entry's name.
			if ( resId == null || "".equals(resId) ) throw new Exception();

			byte[] buf = new byte[1024];

			out = new ByteArrayOutputStream();
			zipOut = new ZipOutputStream(out);
			 if(!StringHelper.isNull(StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS", "ZIP_ENCODING"), ""))) {
				zipOut.setEncoding(CodeServiceUtil.findCode("CF_OPTIONS", "ZIP_ENCODING"));
			}
			zipOut.putNextEntry(new ZipEntry(resId));

			in = new ByteArrayInputStream(source);

			int len;
			while ( (len = in.read(buf) ) > 0 ) {
				zipOut.write(buf, 0, len);
			}

			zipOut.closeEntry();
			// finish() writes the central directory into the buffer, so toByteArray returns a
			// complete zip.
			zipOut.finish();
			in.close();

			return out.toByteArray();
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
			throw e;
		} finally {
			if ( zipOut != null ) try { zipOut.closeEntry(); } catch ( Exception ex ) {}
			if ( zipOut != null ) try { zipOut.close(); } catch ( Exception ex ) {}
			if ( in != null ) try { in.close(); } catch ( Exception ex ) {}
			if ( out != null ) try { out.close(); } catch ( Exception ex ) {}
		}
	}

	/**
	 * 문서를 해제하는 함수.
	 * @param zipBytes 해제 대상 문서.
	 * @return 해제된 문서.
	 * @throws Exception
	 */
	public static byte[] extractResource(byte[] zipBytes) throws Exception {

		ZipInputStream zipIn = null;
		ByteArrayInputStream in = null;
		ByteArrayOutputStream out = null;

		try {
			// Mirrors the packer: empty or null input gives an empty array.
			if ( zipBytes == null || zipBytes.length == 0 ) return new byte[0];

			in = new ByteArrayInputStream(zipBytes);
			zipIn = new ZipInputStream(in);
			// Only the first entry is read, and any later entries are ignored.
			java.util.zip.ZipEntry ze = zipIn.getNextEntry();

			// Input that parses as a zip but has no entries is rejected rather than returned as
			// empty bytes.
			if ( ze == null ) throw new Exception("Resource archive content is null");

			byte[] buf = new byte[1024];
			out = new ByteArrayOutputStream();

			int len;
			// Reads stop at the end of the current entry, so only that entry's uncompressed bytes
			// are collected.
			while ( (len = zipIn.read(buf) ) > 0 ) {
				out.write(buf, 0, len);
			}

			zipIn.closeEntry();
			zipIn.close();

			return out.toByteArray();
		} catch ( Exception e ) {
			throw e;
		} finally {
			if ( zipIn != null ) try { zipIn.closeEntry(); } catch ( Exception ex ) {}
			if ( zipIn != null ) try { zipIn.close(); } catch ( Exception ex ) {}
			if ( in != null ) try { in.close(); } catch ( Exception ex ) {}
			if ( out != null ) try { out.close(); } catch ( Exception ex ) {}
		}
	}
}
