/*
 * Serializable record of one file's metadata and, optionally, its content, filled in by setters
 * and read back by getters. Path-like setters turn backslashes into forward slashes on the way in,
 * so stored paths use one separator whatever platform produced them. Most text fields default to
 * the empty string rather than null, while errorMsg, checksum, other_info and fileSource start as
 * null.
 */
package com.ellenix.cf.rt.file;

import java.io.Serializable;

import jspeed.base.util.StringHelper;

public class FileModel implements Serializable {
    /**
     * Version-control keyword string; nothing in this class reads it.
     */
    public static final String RCS_ID =
        "$Id: $";
    /** for serialization */
    private static final long serialVersionUID = -4872476068032668249L;

    private String type = "";
    private String ext = "";
    private String lastModifiedDate = "";
    private String creDate = "";
    private boolean isDirectory = false;
    /**
     * Write permission as set by whoever filled the model; its read counterpart is named
     * getCanRead rather than following this is-form.
     */
    public boolean isCanWrite() {
		return canWrite;
	}
	public void setCanWrite(boolean canWrite) {
		this.canWrite = canWrite;
	}

	private boolean canRead = false;
    private boolean canWrite = false;
    /**
     * Size is kept as text, apart from the numeric length field, and the two are set
     * independently.
     */
    private String size = "";
    private String parent = "";
    private String root_path = "";
    private String rel_path = "";
    private String path = "";

    private String absolutePath = "";

    private String filename = "";
    private String cre_user = "";

    private String ejb_flag = "";
    /**
     * Raw content bytes; null until setFileSource is called, so a metadata-only model carries
     * none.
     */
    private byte[] fileSource = null;

    /**
     * Stays null until setErrorMsg is called.
     */
    private String errorMsg = null;
    
    private String checksum = null;
    private long length = 0;
    

    public long getLength() {
		return length;
	}
	public void setLength(long length) {
		this.length = length;
	}
	public String getChecksum() {
		return checksum;
	}
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	public String getErrorMsg() {
        return errorMsg;
    }
    public void setErrorMsg(String msg) {
        this.errorMsg = msg;
    }

    public FileModel(){

    }

    public String getFilename(){ return this.filename; }
    public String getCreUser(){ return this.cre_user; }
    public String getType(){ return this.type; }
    public String getEjbFlag(){ return this.ejb_flag; }
    public String getExt(){ return this.ext; }
    public String getLastModifiedDate(){ return this.lastModifiedDate; }
    public String getCreDate(){ return this.creDate; }

    public boolean isDirectory(){ return this.isDirectory; }
    public String getParent(){ return this.parent; }
    /**
     * Named with get rather than is, unlike isCanWrite and isDirectory.
     */
    public boolean getCanRead(){ return this.canRead; }
    public String getSize(){ return this.size; }
    public String getRootPath(){ return this.root_path; }
    public String getPath(){ return this.path; }
    public String getAbsolutePath(){ return this.absolutePath; }
    public String getRelPath(){ return this.rel_path; }

    public byte[] getFileSource() { return this.fileSource; }


    public void setFilename(String filename){ this.filename = filename;}
    public void setCreUser(String cre_user){ this.cre_user = cre_user;}
    public void setType(String type){ this.type = type;}
    public void setExt(String ext){this.ext = ext; }
    public void setEjbFlag(String ejb_flag){ this.ejb_flag = ejb_flag; }
    public void setCanRead(boolean canread){ this.canRead = canread; }
    public void setFileSource(byte[] source){ this.fileSource = source; }
    /**
     * Example: "C:\data\in" is stored as "C:/data/in"; the same rewrite applies to the root,
     * relative, plain and absolute paths.
     */
    public void setParent(String parent){ this.parent = StringHelper.replaceStr(parent, "\\", "/"); }
    public void setLastModifiedDate(String lmd){ this.lastModifiedDate = lmd; }
    public void setCreDate(String crd){ this.creDate = crd; }

    /**
     * This setter keeps the is-prefix while the getter is isDirectory.
     */
    public void setIsDirectory(boolean is_dir){ this.isDirectory = is_dir; }

    public void setSize(String size){ this.size = size; }
    public void setRootPath(String rootpath){ this.root_path = StringHelper.replaceStr(rootpath, "\\", "/"); }
    public void setRelPath(String relpath){ this.rel_path = StringHelper.replaceStr(relpath, "\\", "/"); }

    public void setPath(String path){ this.path = StringHelper.replaceStr(path, "\\", "/"); }

    public void setAbsolutePath(String a_path){ this.absolutePath = StringHelper.replaceStr(a_path, "\\", "/"); }
    
    private String other_info = null;
	public String getOther_info() {
		return other_info;
	}
	public void setOther_info(String other_info) {
		this.other_info = other_info;
	}
    
    
}
