package com.ellenix.cf.daemon.cmd;

import java.util.HashMap;

/**
 * Common base for commands that carry their data in a transfer map.
 */
public abstract class AbstractBaseCommand implements BaseCommand {
    private static final long serialVersionUID = 1L;

    /**
     * Holds both the command inputs and its results. setResult clears it, so any input read after
     * a result is set is gone.
     */
    private HashMap m_data;
    private int m_cmd;

    private String m_cmdType;
    private String m_parameter;
    private boolean m_isMultiple;

    public AbstractBaseCommand() {
        super();
        m_data = new HashMap();
        // Commands start as multiple. setCommand(int) leaves this flag as it is; only
        // setCommand(int, boolean) and setMultiple change it.
        m_isMultiple = true;
    }

    /**
     * @return int
     */
    public int getCommand() {
        return m_cmd;
    }

    /**
     * @param cmd int
     */
    public void setCommand(int cmd) {
        m_cmd = cmd;
    }

    /**
     * @param cmd  int
     * @param isMultiple boolean
     */
    public void setCommand(int cmd, boolean isMultiple) {
        m_cmd = cmd;
        m_isMultiple = isMultiple;
    }

    /**
     * @return java.lang.String
     */
    public String getCommandType() {
        return m_cmdType;
    }

    /**
     * @param cmdType java.lang.String
     */
    public void setCommandType(String cmdType) {
        m_cmdType = cmdType;
    }

    /**
     * @return boolean
     */
    public boolean isMultiple() {
        return m_isMultiple;
    }

    byte[] source;

    public void setFileSource(byte[] source_file) {
        source = source_file;
    }

    public byte[] getFileSource() {
        return source;
    }


    /**
     * @param isMultiple boolean
     */
    public void setMultiple(boolean isMultiple) {
        m_isMultiple = isMultiple;
    }

    /**
     * @return java.lang.String
     */
    public String getParameter() {
        return m_parameter;
    }

    /**
     * @param param java.lang.String
     */
    public void setParameter(String param) {
        m_parameter = param;
    }

    /**
     * @return boolean
     */
    public boolean isSuccess() {

        // setResult stores the flag as the string "true" or "false", so only the exact string
        // "true" counts. A missing key means not successful.
        String resultCode = (String) getValue("cmd.result");
        if (resultCode != null) {
            return resultCode.equals("true");
        } else {
            return false;
        }
    }

    /**
     * Clears the transfer map and stores the result flag, message and data.
     */
    public void setResult(boolean flag, String msg, Object data) {
        // Clearing first means no earlier result or input survives, including the message of the
        // other outcome.
        clearTransferObject();
        setValue("cmd.result", String.valueOf(flag));
        // A success message goes to cmd.message and a failure message to cmd.error.message. A null
        // message stores neither.
        if (flag && msg != null)
            setValue("cmd.message", msg);

        if (!flag && msg != null)
            setValue("cmd.error.message", msg);

        if (data != null) {
            setValue("cmd.result.data", data);
        }
    }

    /**
     * @return java.lang.String
     */
    public String getMessage() {

        return (String) getValue("cmd.message");
    }

    /**
     * @param msg java.lang.String
     */
    public void setMessage(String msg) {
        setValue("cmd.message", msg);
    }

    /**
     * @return java.lang.String
     */
    public String getErrorMessage() {

        return (String) getValue("cmd.error.message");
    }

    /**
     * @return java.lang.Object
     */
    public Object getResultData() {
        return getValue("cmd.result.data");
    }

    /**
     * @return java.util.HashMap
     */
    public java.util.HashMap getTransferObject() {
        // Returns the live map, so a caller's changes act on this command.
        return m_data;
    }

    /**
     * @param data java.util.HashMap
     */
    public void setTransferObject(java.util.HashMap data) {
        // A null map makes getValue, setValue and clearTransferObject throw NullPointerException.
        m_data = data;
    }

    public void clearTransferObject() {
        m_data.clear();
    }

    /**
     * @param aKey java.lang.String
     * @return java.lang.Object
     */
    public Object getValue(String aKey) {
        return m_data.get(aKey);
    }

    /**
     * @param aKey java.lang.String
     * @param val  java.lang.Object
     */
    public void setValue(String aKey, Object val) {
        m_data.put(aKey, val);
    }

    public boolean isNeedResponse() {
        boolean ret = false;

        return ret;
    }

    public abstract void process();

    /**
     * Created on the first addAttach. Adding again under the same file name replaces the earlier
     * file.
     */
    HashMap attachMap = null;

    /**
     * @param fileName java.lang.String
     * @param filePath java.io.File
     */
    public void addAttach(String fileName, java.io.File filePath) {
        if (attachMap == null)
            attachMap = new HashMap();
        attachMap.put(fileName, filePath);
    }

    /**
     * @return boolean
     * @param fileName java.lang.String
     * @param toDir    java.lang.String
     */
    public boolean moveAttach(String fileName, String toDir) {
        if (attachMap != null) {
            java.io.File fromPath = (java.io.File) attachMap.get(fileName);
            if (fromPath != null) {
                // The file keeps its own name and moves into toDir; the map still holds the old
                // path afterwards. Returns false when nothing is registered under fileName or the
                // rename fails.
                return fromPath.renameTo(new java.io.File(toDir, fromPath.getName()));
            }
        }

        return false;
    }
}
