/*
 * Checked exception signalling that a directory could not be read; the no-argument form uses the
 * fixed message "can't read dir".
 */
package com.ellenix.cf.rt.file;

public class NotFoundDirException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotFoundDirException() {
        super("can't read dir");
    }

    public NotFoundDirException(String message) {
        super(message);
    }

    public NotFoundDirException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotFoundDirException(Throwable cause) {
        super(cause);
    }
}
