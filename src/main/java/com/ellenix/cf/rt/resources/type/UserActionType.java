/*
 * Pairs each user action with a short code returned by getValue; getName gives the constant's
 * name, such as CHECKIN.
 */
package com.ellenix.cf.rt.resources.type;

public enum UserActionType {

	ADD ( "C.ADD" ),
	CHECKOUT ( "C.OUT" ),
	CANCEL_CHKOUT ( "C.COUT" ),
	CHECKIN ( "C.IN" ),
	DISCARD ( "C.RM" ),
	V_ROLLBACK ( "C.VR" );
	String value;
	
	UserActionType( String value ) {
		this.value = value;
	}
	
	public String getValue() {
		return UserActionType.valueOf( this.name() ).value;
	}
	
	public String getName() {
		return UserActionType.valueOf( this.name() ).toString();
	}
}
