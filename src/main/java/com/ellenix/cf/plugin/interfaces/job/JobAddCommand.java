/*
 * Acknowledges a job-add request: it fetches the transfer object and reports success with no
 * payload, and any exception is logged and turned into a failure result carrying a front-end error
 * message.
 */
package com.ellenix.cf.plugin.interfaces.job;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.util.ExceptionHandler;

public class JobAddCommand extends AbstractBaseCommand{
    public final static String RCS_ID="$Id: $";
    private static final long serialVersionUID = -6215364408665127693L;

    @Override
    public void process() {
        try{
            getTransferObject();
            setResult(true,"Success",null);
        }catch(Exception e){
            ExceptionHandler.handleException(e);
            setResult(false,ExceptionHandler.getErrorMessage4Front(e, ""),null);
        }
    }
    
    
}
