/*
 * Resource-layer exception that adds no state or behaviour; each constructor forwards its message
 * and root cause to ServiceException.
 */
package com.ellenix.cf.rt.resources;

import jspeed.base.internal.ServiceException;

public class ResourceException extends ServiceException {

    public ResourceException() {
        super();
    }

    

    public ResourceException(String message) {
        super(message);
    }
    

    public ResourceException(String message, Throwable rootCause) {
        super(message, rootCause);
    }
    
    public ResourceException(Throwable rootCause) {
        super(rootCause);
    }
}
