/*
 * Reads and writes members of a partitioned dataset on z/OS through ZFile in record mode,
 * converting between the Cp933 charset on the dataset side and the caller's ENCODING. getFile
 * turns each record into one newline-terminated line, and createFile turns each line back into one
 * record, so the two round-trip line for line. Only getFile, createFile and healthCheck do work;
 * every other hook returns null or false.
 */
package com.ellenix.cf.daemon.cmd.deploy.agent;

import com.ellenix.cf.daemon.cmd.deploy.AbstractFileManager;
import com.ellenix.cf.rt.file.FileModel;
import com.ibm.jzos.ZFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

/**
 * mvs 배포시 record 단위 바이트 스트림을 처리하기 위한 manager
 */

public class AgentMvsFileManager extends AbstractFileManager {
	/**
	 * Binary read mode in which each read call returns one whole record.
	 */
	final String rOption = "rb,type=record"; 
	final String wOption = "wb,type=record,recfm=vb,lrecl=800"; //LRECL = 800
	
	/**
	 * Builds a quoted dataset(member) name, so TARGET_PATH "A.B.SRC" and TARGET_FILE "PROG1" give
	 * //'A.B.SRC(PROG1)'.
	 */
	private String getPdsMember(HashMap inHash) {
		return "//'"+(String)inHash.get("TARGET_PATH")+"("+(String)inHash.get("TARGET_FILE")+")'";
	}

	@Override
	public FileModel getFile(HashMap inHash) throws Exception {
		FileModel fileModel = null;

		String encoding = (String)inHash.get("ENCODING");

		ZFile zF = new ZFile(getPdsMember(inHash), rOption);
		// The buffer is sized to the dataset's logical record length so any record fits; read
		// returns that record's byte count, or -1 at the end.
		byte[] src = new byte[zF.getLrecl()];
		int fd=0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 레코드를 Cp933에서 지정 인코딩으로 변환하여 줄 단위로 기록
		while((fd=zF.read(src))!=-1) {
			// Only the first fd bytes belong to this record, so they are copied into an
			// exact-length array before decoding; a 120-byte buffer holding a 72-byte record
			// yields a 72-byte line.
			byte[] wsrc = new byte[fd];
			wsrc = copyByte(src, wsrc);
			// ENCODING must be set, since getBytes with a null charset name throws
			// NullPointerException.
			baos.write(new String(wsrc, "Cp933").getBytes(encoding));
			baos.write('\n');
			src = new byte[zF.getLrecl()];
		}
		zF.close();

		fileModel = new FileModel();
		fileModel.setFileSource(baos.toByteArray());
		
		baos.close();

		return fileModel;
	}
	/**
	 * Copies wsrc.length bytes from the front of src; this stays in bounds because a record count
	 * never exceeds the buffer size.
	 */
	private static byte[] copyByte(byte[] src, byte[] wsrc) {
		for(int i=0; i<wsrc.length; i++) {
			wsrc[i] = src[i];
		}
		return wsrc;
	}

	@Override
	public List getFiles(HashMap inHash) throws Exception {
		return null;
	}

	@Override
	public boolean makeDir(HashMap inHash) throws Exception {
		return false;
	}

	
	@Override
	public boolean createFile(HashMap inHash) throws Exception {
		String encoding = (String)inHash.get("ENCODING");
		ZFile zF = new ZFile(getPdsMember(inHash), wOption); 
		
		byte source[] = (byte[]) inHash.get("FILE_SOURCE");
		
		ByteArrayInputStream bais = new ByteArrayInputStream(source);
		// readLine strips \n, \r\n or \r, so the newlines that getFile appends are not written
		// back into the records.
		BufferedReader br = new BufferedReader(new InputStreamReader(bais, encoding));

		String line = null;

		while ((line = br.readLine()) != null) {
			// Each line becomes exactly one record of Cp933 bytes under the variable-length record
			// format set in wOption.
			zF.write(line.getBytes("Cp933"));
		}
		
		br.close();
		bais.close();
		zF.close();

		return true;
	}
	
	

	@Override
	public boolean deleteFile(HashMap inHash) throws Exception {
		return false;
	}

	@Override
	public HashMap healthCheck(HashMap inHash) throws Exception {
		// The input map itself is returned with a fixed liveness string; no dataset is touched.
		inHash.put("cmd.result", "I AM ALIVE");

		return inHash;
	}

	@Override
	public List viewDir(HashMap inHash) throws Exception {
		return null;
	}
	
	@Override
	public List getDirectorys(HashMap inHash) throws Exception {
		return null;
	}

	@Override
	public List copyFileAtRemote(HashMap inHash) throws Exception {
		return null;
	}

	@Override
	public List getFileInfo(HashMap inHash) throws Exception {
		return null;
	}

	@Override
	public List scanDir(HashMap inHash) throws Exception {
		return null;
	}

	@Override
	public HashMap getFilesInfo(HashMap inHash) throws Exception {
		return null;
	}

	@Override
	public List getFilesByList(HashMap inHash) throws Exception {
		return null;
	}

	@Override
	public FileModel getFileScanDir(HashMap inHash) throws Exception {
		return null;
	}

}
