package com.ellenix.cf.rt.connect;

/**
 * 원격접속 중 발생되는 예외상황을 조치하기 위해서 별도의 Connection 예외클래스를 작성함
 */
public class CFConnectException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public CFConnectException() {
		// The no-argument form always carries the fixed text "Connection fail".
		super("Connection fail");
	}
	
	public CFConnectException(String message) {
		super(message);
	}
	
	public CFConnectException(String message, Throwable cause) {
		super(message,cause);
	}
	
	public CFConnectException(Throwable cause) {
		super(cause);
	}


}
