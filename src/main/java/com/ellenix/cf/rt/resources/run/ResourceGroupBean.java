/*
 * Holds one version-group record (group key, check-in comment, author, check-in date, revision).
 * Each setter stores its field and copies the value into the result map under an upper-case key,
 * and toHashMap returns that same map, which holds only keys whose setters were called.
 */
package com.ellenix.cf.rt.resources.run;

import java.util.HashMap;

public class ResourceGroupBean {
	String verGroupKey = null;
	String checkinComment = null;
	String author = null;
	String checkinDt = null;
	String revision = null;
	
	HashMap result =  new HashMap();
	
	public String getVerGroupKey() {
		return verGroupKey;
	}
	public void setVerGroupKey(String verGroupKey) {
		this.verGroupKey = verGroupKey;
		result.put("VER_GROUP_KEY", verGroupKey);
	}
	public String getCheckinComment() {
		return checkinComment;
	}
	public void setCheckinComment(String checkinComment) {
		this.checkinComment = checkinComment;
		result.put("CHECKIN_COMMENT", checkinComment);
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
		result.put("AUTHOR", author);
	}
	public String getCheckinDt() {
		return checkinDt;
	}
	public void setCheckinDt(String checkinDt) {
		this.checkinDt = checkinDt;
		result.put("CHECKIN_DT", checkinDt);
	}
	public String getRevision() {
		return revision;
	}
	public void setRevision(String revision) {
		this.revision = revision;
		result.put("REVISION", revision);
	}
	
	public HashMap toHashMap(){
        // Returns the live map, not a copy, so changes made by the caller show up in the bean's
        // result.
        return result;
    }
}
