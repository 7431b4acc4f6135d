/*
 * Shows the latest version of one resource. The factory picks an adaptor for RES_ID, which finds
 * the last version using a fresh ResourceDAO and the transfer object. Inline FILE_SOURCE bytes are
 * rendered by the view-source runner and returned; otherwise a repository web URL is returned in
 * CALL_FILE_URL; otherwise the result is a failure naming the resource. The DAO is closed in the
 * finally block.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.resources.IResourceAdaptor;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.resources.VersionNotFoundException;
import com.ellenix.cf.rt.resources.adaptor.AdaptorFactory;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

/**
 * for Versioning View
 */
public class LastestSourceViewCommand extends AbstractBaseCommand {
	public static final String RCS_ID = "$Id: $";
	byte[] source = null;

	public void process() {

		// inHash serves only to name the resource in the not-found message below.
		HashMap inHash = new HashMap();
		inHash.put("USER_ID", getValue("USER_ID"));
		inHash.put("RES_ID", getValue("RES_ID"));
		
		ResourceDAO resourceDAO = null;
		try {
			HashMap hashResourceVersion = null;

			resourceDAO = new ResourceDAO();
			IResourceAdaptor adaptor = AdaptorFactory.getInstance().getAdaptor(resourceDAO, (String)getValue("RES_ID"));
			hashResourceVersion = adaptor.findLastVersion(resourceDAO, null, 2, this.getTransferObject());

			String callUrl = null;
			if (hashResourceVersion != null) {
				callUrl = PathHelper.getWebURL4RepFile(hashResourceVersion);
			}

			// As with the collect view, inline bytes take precedence over the URL when a row has
			// both.
			if (hashResourceVersion.get("FILE_SOURCE") != null) {
				ResourceRunner runner = ResourceRunner.getInstance();
				source = runner.getViewSourceRun().getSource((byte[]) hashResourceVersion.get("FILE_SOURCE"),
						(String) hashResourceVersion.get("MACHINE_TYPE"), hashResourceVersion);
				this.setResult(true, "Success", source);
				this.source = source;
			} else if (callUrl != null) {
				this.setResult(true, "Success", null);
				this.setValue("CALL_FILE_URL", callUrl);
			} else {
				this.setResult(false, "Can't Find Source of Resource = " + inHash.get("RES_ID"), null);
			}
		} catch (VersionNotFoundException e) {
			this.setResult(false, e.getMessage(), e);
			ExceptionHandler.handleException(e);
		} catch (Exception e) {
			this.setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
			ExceptionHandler.handleException(e);
		} finally {
			// close runs after success and after both failure paths, releasing the DAO opened
			// above.
			resourceDAO.close();
		}
	}

	public byte[] getFileSource() {
		return source;
	}

	public void setFileSource(byte[] sourceFile) {
		this.source = sourceFile;

	}

	/**
	 * Reads the reader in 512-character chunks until read returns zero or -1, then returns the
	 * joined text.
	 */
	private String readerToString(Reader xFileReader) throws IOException {
		StringBuffer sb = new StringBuffer();
		char b[] = new char[512];
		int n;
		while ((n = xFileReader.read(b)) > 0) {
			sb.append(b, 0, n);
		}
		return sb.toString();
	}

}
