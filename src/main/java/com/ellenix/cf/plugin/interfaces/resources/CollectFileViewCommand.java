/*
 * Fetches a resource version for viewing, using SRC_ID as the resource ID. When VERSION_ID is
 * supplied it fetches that specific historical version, otherwise the latest one. If the version
 * row carries FILE_SOURCE bytes, they pass through the view-source runner, are returned as the
 * result and are kept in the source field that getFileSource exposes. Otherwise, if a web URL for
 * the repository file can be built, the result data is null and CALL_FILE_URL holds that URL.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.resources.ResourceManager;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

public class CollectFileViewCommand extends AbstractBaseCommand {
    public static final String RCS_ID = "$Id: $";
	private static final long serialVersionUID = -6512991621523625546L;

	/**
	 * Holds the bytes that process last produced for the view; setFileSource overwrites it
	 * directly.
	 */
	byte[] source = null;
    

    public void process() {

    	HashMap inHash = new HashMap();
        inHash.put("RES_ID", ((String)getValue("SRC_ID")));
        // DEV_VERSION_ID is copied only together with VERSION_ID, so a latest-version lookup
        // carries only RES_ID.
        if(getValue("VERSION_ID")!=null){
	        inHash.put("VERSION_ID",((String)getValue("VERSION_ID")));
	        inHash.put("DEV_VERSION_ID",((String)getValue("DEV_VERSION_ID")));
        }
        
        try {
            HashMap hashResourceVersion = null;
            ResourceManager resourceMgr = new ResourceManager();

            try{
                if( getValue("VERSION_ID") == null )       //LATEST
                {
                    hashResourceVersion = resourceMgr.findLastVersion(inHash,2);

                }else                                   // specific  of History.
                {
                    hashResourceVersion = resourceMgr.findVersion(inHash,2);

                }
            }catch(IOException ioe){
                this.setResult(false, ioe.getMessage(), null);
                ExceptionHandler.handleException(ioe);
            }

            String callUrl = null;
            // The web URL is derived from the version row only when a row was found.
            if(hashResourceVersion != null){
                callUrl = PathHelper.getWebURL4RepFile(hashResourceVersion);
            }

            // Inline FILE_SOURCE takes precedence over the URL, so a row with both returns the
            // rendered bytes and no CALL_FILE_URL. When neither is present, this block sets no
            // result.
            if( hashResourceVersion.get("FILE_SOURCE") != null ) {
                ResourceRunner runner = ResourceRunner.getInstance();
                // The runner receives the raw bytes, the row's MACHINE_TYPE and the whole row, and
                // returns the bytes to show.
                source = runner.getViewSourceRun().getSource((byte[]) hashResourceVersion.get("FILE_SOURCE"),
                														(String) hashResourceVersion.get("MACHINE_TYPE"),hashResourceVersion);
                this.setResult(true, "Success", source);
            }else if(callUrl !=null){
                this.setResult(true, "Success", null);
                this.setValue("CALL_FILE_URL",callUrl);
            }
        } catch (Exception e) {
            this.setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
            ExceptionHandler.handleException(e);
        }

    }

    public byte[] getFileSource() {
        return source;
    }

    public void setFileSource(byte[] sourceFile) {
        this.source  = sourceFile;

    }

    /**
     * Reads the reader in 512-character chunks until read returns zero or -1, then joins the
     * chunks into one string.
     */
    private String readerToString(Reader xFileReader)
                throws IOException {
            StringBuffer sb = new StringBuffer();
            char b[] = new char[512];
            int n;
            while ((n = xFileReader.read(b)) > 0) { sb.append(b, 0, n); }
            return sb.toString();
        }

}
