/*
 * Maps each supported IDE to a one-letter code, which getValue returns for that constant.
 */
package com.ellenix.cf.rt.plugin.type;

public enum IDEType {
	Eclispe("F"),
	CFGear("G"),
	Intellij("H");
	
	String value;
	
	private IDEType(String value) {
		this.value = value;
	} 
	
	public String getValue() {
	    return valueOf(this.name()).value;
	}
	
	public String getName() {
	    return valueOf(this.name()).toString();
	}
}
