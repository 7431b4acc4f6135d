/*
 * Checked base exception; the no-argument constructor supplies the fixed message "can't read dir",
 * and the other constructors pass message and cause through.
 */
package com.ellenix.cf.exceptions;

public class CFBaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public CFBaseException(){
		super("can't read dir");
	}
	public CFBaseException(String message) {
		super(message);
	 }
	public CFBaseException(String message,Throwable cause) {
		super(message,cause);
	 }
	public CFBaseException( Throwable cause) {
		super(cause);
	 }	
}
