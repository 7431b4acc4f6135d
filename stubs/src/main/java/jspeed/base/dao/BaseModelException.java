// Stand-in for the jspeed framework's BaseModelException: an unchecked wrapper of data-layer failures (no published source used).
package jspeed.base.dao;

public class BaseModelException extends RuntimeException {

	public BaseModelException(Exception cause) {
		super(cause);
	}
}
