/*
 * Loads a resource's stored source and returns bytes ready for display, and detects their text
 * encoding. When REP_TYPE is "G", the adaptor for the collect id supplies the file. Otherwise the
 * file is read from the dev repository and, unless USE_COM_CRYPT is "N", decrypted and extracted.
 * The bytes then pass through convert, which changes them only for machine type "I". The
 * printSourceStr methods pick a charset with SinoDetect and fall back to utf-8.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.resources.IResourceAdaptor;
import com.ellenix.cf.rt.resources.ResourceArchiveHelper;
import com.ellenix.cf.rt.resources.adaptor.AdaptorFactory;
import com.ellenix.cf.util.Crypt;
import com.ellenix.cf.util.PathHelper;

import java.io.Writer;
import java.util.HashMap;

import jspeed.base.util.StringHelper;

import sinodetect.Encoding;
import sinodetect.SinoDetect;

public class ViewSourceRun {
	public final static String RCS_ID = "$Id: ViewSourceRun.java,v 1.11 2019/12/16 05:34:43 devuser Exp $";

	@SuppressWarnings("unchecked")
	public byte[] getSource(HashMap info) throws Exception {
		if ("G".equals((String) info.get("REP_TYPE"))) {
			IResourceAdaptor gitAdaptor = AdaptorFactory.getInstance().getAdaptorByType(info.get("COLLECT_ID").toString());
			return gitAdaptor.getVersionFile(null, info);
		} else {
			String path;
			if (info.get("DEV_VERSION_ID") != null) {
				path = PathHelper.getDevRepositoryFilePath(info);
			} else {
				path = PathHelper.getDevLastestFilePath(info);
			}

			if ("N".equals((String) info.get("USE_COM_CRYPT")))
				return getSourceNotUseComCrypt(path, StringHelper.evl(info.get("MACHINE_TYPE"), ""));
			else
				return getSource(path, StringHelper.evl(info.get("MACHINE_TYPE"), ""));
		}
	}
	@SuppressWarnings("unchecked")
	public byte[] getSource(String path, String machineType, HashMap inHash) throws Exception {
		if ("G".equals((String) inHash.get("REP_TYPE"))) {
			IResourceAdaptor gitAdaptor = AdaptorFactory.getInstance().getAdaptorByType(inHash.get("COLLECT_ID").toString());
			return gitAdaptor.getVersionFile(null, inHash);
		} else {
			if ("N".equals((String) inHash.get("USE_COM_CRYPT")))
				return getSourceNotUseComCrypt(path, machineType);
			else
				return getSource(path, machineType);
		}
	}	
	public byte[] getSource(String path, String machineType) throws Exception {
		byte[] source = FileManager.viewFile(path);
		return getSource(source, machineType);
	}

	public byte[] getSourceNotUseComCrypt(String path, String machineType) throws Exception {
		byte[] source = FileManager.viewFile(path);
		return convert(source, machineType);
	}
	@SuppressWarnings("unchecked")
	public byte[] getSource(byte[] source, String machineType, HashMap lastMap) throws Exception {
		if (lastMap.get("__USE_CF_REPOSITORY_YN") != null && (Boolean) lastMap.get("__USE_CF_REPOSITORY_YN") == false)
			return source;
		if ("N".equals((String) lastMap.get("USE_COM_CRYPT")))
			return convert(source, machineType);
		else
			return getSource(source, (String) lastMap.get("MACHINE_TYPE"));
	}

	/**
	 * Decrypts first and then extracts, because the stored form is an encrypted archive, and only
	 * then converts the line format.
	 */
	public byte[] getSource(byte[] source, String machineType) throws Exception {
		Crypt crypt = new Crypt();
		source = crypt.decrypt(source);
		source = ResourceArchiveHelper.extractResource(source);
		return convert(source, machineType);
	}

	/**
	 * Returns only the charset name. A detection error or an "OTHER" result gives utf-8.
	 */
	public String printSourceStr(byte[] source) throws Exception {
		SinoDetect sd = new SinoDetect();
		String encoding = "OTHER";
		try {
			encoding = Encoding.nicename[sd.detectEncoding(source)];
		} catch (Exception e) {
			encoding = "utf-8";
		}
		if (encoding.equals("OTHER"))
			encoding = "utf-8";

		return encoding;
	}

	/**
	 * Decodes the bytes with the detected charset before writing them, and returns that charset
	 * name.
	 */
	public String printSourceStr(Writer writer, byte[] source) throws Exception {
		SinoDetect sd = new SinoDetect();
		String encoding = "OTHER";
		try {
			encoding = Encoding.nicename[sd.detectEncoding(source)];
		} catch (Exception e) {
			encoding = "utf-8";
		}
		if (encoding.equals("OTHER"))
			encoding = "utf-8";
		writer.write(new String(source, encoding));
		return encoding;
	}

	/**
	 * Only machine type "I" is converted through IBM2Unix. Any other value, including null,
	 * returns the input unchanged.
	 */
	public byte[] convert(byte[] source, String machineType) throws Exception {

		if ("I".equals(machineType)) {
			source = FileManager.IBM2Unix(source);
		}
		return source;
	}
}
