package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.VersionNotFoundException;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.CFAppInit;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import jspeed.base.util.StringHelper;

/**
 * <pre>
 *  Version의 원본 소스 파일을 가져오는 명령을 정의한 Class
 * </pre>
 *
 */
public class ResourceVersionViewCommand extends AbstractBaseCommand {

    /**
     * <FONT size=2> 소스</FONT>
     */
    byte[] source = null;

    /**
     * <pre>
     *  소스 파일을 가져오는 메서드
     * </pre>
     *
     * @see com.ellenix.cf.daemon.cmd.ICommand#process()
     */
    public void process() {
        try {
            IResourceManager resourceMgr = CFAppInit.getResourceManager();
            HashMap hashResourceVersion = null;
            HashMap param = getTransferObject();
            // An empty or missing VERSION_ID selects the latest version; otherwise that exact
            // version is loaded.
            if (StringHelper.isNull((String) param.get("VERSION_ID"))) {
                hashResourceVersion = resourceMgr.findLastVersion(param, 0);
            } else {
                hashResourceVersion = resourceMgr.findVersion(param, 0);
            }
            String callUrl = null;
            // A version record with a web URL is returned by reference; otherwise the raw bytes
            // are read.
            if (hashResourceVersion != null) {
                callUrl = PathHelper.getWebURL4RepFile(hashResourceVersion);
            }
            if (hashResourceVersion != null && callUrl != null) {
                // URL case: the result value is null and the client reads CALL_FILE_URL and
                // CHECK_SUM.
                setResult(true, "Success", null);
                setValue("CALL_FILE_URL", callUrl);
                // CHECK_SUM is set in both success cases so the client can verify the content.
                setValue("CHECK_SUM", hashResourceVersion.get("CHECK_SUM"));
            } else {
                if (hashResourceVersion != null) {
                    ResourceRunner runner = ResourceRunner.getInstance();
                    // The bytes are kept in source so getFileSource returns them after process
                    // completes.
                    source = runner.getSource(hashResourceVersion);
                    setResult(true, "Success", source);
                    source = source;
                    setValue("CHECK_SUM", hashResourceVersion.get("CHECK_SUM"));
                } else {
                    // Failure is reported with the RES_ID from the request values.
                    setResult(false, "Can't Find Source of Resource = " + getValue("RES_ID"), null);
                }
            }
        } catch (VersionNotFoundException e) {
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
            ExceptionHandler.handleException(e);
        } catch (Exception e) {
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * <pre>
     * 소스 파일의 setter
     * </pre>
     * @param source_file
     * @see com.ellenix.cf.daemon.cmd.IFileCommand#setFileSource(byte[])
     */
    public void setFileSource(byte[] source_file) {
        this.source = source_file;
    }

    /**
     * <pre>
     * 소스 파일의 getter
     * </pre>
     * @return source
     * @see com.ellenix.cf.daemon.cmd.IFileCommand#getFileSource()
     */
    public byte[] getFileSource() {
        return this.source;
    }

    /**
     * <pre>
     *  Reader의 내용을 모두 읽어 문자열로 반환한다.
     * </pre>
     * @param xFileReader
     * @return 읽은 문자열
     * @throws IOException
     */
    private String readerToString(Reader xFileReader) throws IOException {

        // Reads in 512-char blocks until read returns 0 or -1, building the string once at the
        // end.
        StringBuffer sb = new StringBuffer();
        char[] b = new char[512];
        int n;

        // Read a block. If it gets any chars, append them.
        while ((n = xFileReader.read(b)) > 0) {
            sb.append(b, 0, n);
        }

        // Only construct the String object once, here.
        return sb.toString();
    }
}
