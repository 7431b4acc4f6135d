/*
 * Fetches the version list of a resource and returns it as an array of maps. process hands the
 * whole transfer object to a new ResourceManager's findVersions, so whatever keys the client sent
 * become the lookup parameters.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.resources.ResourceManager;
import com.ellenix.cf.rt.resources.VersionNotFoundException;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;

/**
 *
 * <pre>
 * Version List를 가져오는 Command.
 * </pre>
 */
public class ResourceVersionListCommand extends AbstractBaseCommand {

    /**
     * <pre>
     *  Resouece의 버전 리스트 가져오는 Method.
     * </pre>
     * @see com.ellenix.cf.daemon.cmd.AbstractBaseCommand#process()
     */
    public void process() {
        try {
            ResourceManager resourceMgr = new ResourceManager();
            HashMap[] returnHash = null;
            returnHash = resourceMgr.findVersions(getTransferObject());
            setResult(true, "Success", returnHash);
        } catch (VersionNotFoundException e) {
            // Both catches do the same thing: set a failed result with a front-end message, then
            // pass the exception to the handler.
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
            ExceptionHandler.handleException(e);
        } catch (Exception e) {
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
            ExceptionHandler.handleException(e);
        }
    }
}
