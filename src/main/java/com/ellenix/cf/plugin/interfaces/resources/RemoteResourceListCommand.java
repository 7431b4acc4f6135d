/*
 * process only obtains the resource manager from CFAppInit and sets no result of its own; an
 * exception from that call is reported as a failure and logged. setFileSource ignores its
 * argument, and getFileSource returns null.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.CFAppInit;

public class RemoteResourceListCommand extends AbstractBaseCommand
{
	public void process() {
        try {

            CFAppInit.getResourceManager();

        } catch (Exception e) {
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
            ExceptionHandler.handleException(e);
        }
    }

    public void setFileSource(byte[] source_file) {
    }

    public byte[] getFileSource() {
        return null;
    }
}
