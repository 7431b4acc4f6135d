package com.ellenix.cf.daemon.cmd;

import java.io.ObjectInputFilter;
import java.util.HashMap;

public interface BaseCommand extends java.io.Serializable {
    /** CVS identification string. */
    public static final String RCS_ID = "$Id: $";

    /**
     * The classes a command stream may carry; readers of commands refuse all others.
     */
    public static final ObjectInputFilter SERIAL_FILTER = ObjectInputFilter.Config.createFilter("com.ellenix.cf.**;java.lang.*;java.util.*;java.math.*;java.sql.*;java.net.Inet*;java.net.SocketAddress;jspeed.base.jdbc.CacheResultSet;!*");

    /**
     * Manager 를 종료시킨다.
     */
    public static final int CMD_MANAGER_STOP = 0;

    /**
     * Agent 를 종료시킨다.
     */
    public static final int CMD_AGENT_STOP = 1;

    /**
     * Manager 가 Agent 상태 정보를 수집한다.
     */
    public static final int CMD_MANAGER_PING = 2;

    /**
     * Agent 가 시스템 정보를 수집한다.
     */
    public static final int CMD_AGENT_PING = 3;

    /**
     * Directory_TREE 을 수집한다.
     */
    public static final int CMD_VIEWDIR = 4;

    /**
     * Directory 를 생성한다.
     */
    public static final int CMD_MAKEDIR = 5;

    /**
     * 특정 Directory 의 파일리스트를 한다.
     */
    public static final int CMD_VIEWFILE = 6;

    /**
     * 특정 Directory 에 파일을 생성한다.
     */
    public static final int CMD_CREATEFILE = 7;

    /**
     * 특정 Directory 에 파일을 복사한다.
     */
    public static final int CMD_COPYFILE = 8;

    /**
     * Local Workspace 에 파일을 가져온다
     */
    public static final int CMD_CHECKOUT = 9;

    /**
     * Repository 저장소에 적용한다.
     */
    public static final int CMD_CHECKIN = 10;

    /**
     * RealWorkspace에 파일을 적용한다.
     */
    public static final int CMD_REALAPPLY = 11;

    /**
     * 의심 되는 파일을 별도의 저장장소(공유 디렉토리) 에서 가져온다...
     */
    public static final int CMD_RECOVERFILE = 12;

    /**
     * 한개 파일의 FileSize를 가져온다.
     */
    public static final int CMD_FILESIZE = 13;

    /**
     * 한개 파일의 Last Modified Date를 가져온다.
     */
    public static final int CMD_LASTMODIFIED = 14;

    /**
     * 빌드 명령
     */
    public static final int CMD_BUILD = 15;

    /**
     * Tripond Remote File Manager.
     */
    public static final int CMD_DOSEARCH = 16;

    /**
     * Tripond Remote File Manager.
     */
    public static final int CMD_DOSEARCH_AS400 = 17;

    /**
     * Remote FTPManager 프로세스 코드(VIEWFile)
     */
    public static final int CMD_FTP_VIEWFILE = 18;

    /**
     * Remote FTPManager 프로세스 코드(UPLOAD)
     */
    public static final int CMD_FTP_UPLOAD = 19;

    /**
     * Remote FTPManager 프로세스 코드(DOWNLOAD)
     */
    public static final int CMD_FTP_DOWNLOAD = 20;

    /**
     * Remote FTPManager 프로세스 코드(AS400 Directory structure)
     */
    public static final int CMD_FTP_AS400_VIEWFILE = 21;

    /**
     * AS400 빌드 명령
     */
    public static final int CMD_BUILD_AS400 = 22;

    /**
     * File 을 업로드 받는다.
     */
    public static final int CMD_FILE_UPLOAD = 23;

    /**
     * Tripond Remote File Manager.
     */
    public static final int CMD_DOSEARCH_BIN = 24;

    /**
     * EJB 로서 Remote 에 적용한다.
     */
    public static final int CMD_REALAPPLY_EJB = 25;

    /**
     * Tripond Remote File Manager.
     */
    public static final int CMD_DOSEARCH_ONLY_DIR = 26;

    /**
     * Tripond Remote File Manager.
     */
    public static final int CMD_DOSEARCH_ONLY_FILE = 27;

    public static final int CMD_DELETEFILE = 28;

    /**
     * Task Procedure 실행 명령
     */
    public static final int CMD_EXECUTE = 29;

    /**
     * 프로세스를 죽인다.
     */
    public static final int CMD_KILL_PROCESS = 30;

    /**
     * 원격 저장소에 파일을 복사한다.
     */
    public static final int CMD_COPY_REMOTE_FILE = 31;

    /**
     * 파일 정보를 반환한다.
     */
    public static final int CMD_VIEWFILE_INFO = 32;

    /**
     * 해당 디렉토리를 읽는다.
     */
    public static final int CMD_SCANDIR = 33;

    /**
     * 특정 Directory 의 파일리스트, 파일정보를 리턴한다.
     */
    public static final int CMD_DOSEARCH_ONLY_FILE_INFO = 34;

    /**
     * Process File List from Parameter
     */
    public static final int CMD_GET_FILES_BY_LIST = 35;

    public static final int CMD_SVN_REVISION = 36;

    public static final int CMD_SVN_LAST_REVISION = 37;

    /**
     * Agent Update Command
     */
    public static final int CMD_AGENT_UPDATE = 38;

    /**
     * Agent Restart Command
     */
    public static final int CMD_AGENT_RESTART = 39;

    public static final int CMD_SCANDIR_TO_FILE = 40;

    /**
     * FTP 전송명령
     */
    public static final String CMD_TYPE_DEPLOY = "DEPLOY";

    /**
     * 빌드 명령
     */
    public static final String CMD_TYPE_BUILD = "BUILD";

    /**
     * Task Procedure 실행 명령
     */
    public static final String CMD_TYPE_COMMAND = "EXECUTE";

    /**
     * 멤버 변수들을 담고 있는 데이타 Map을 리턴한다.
     * @return java.util.HashMap
     */
    HashMap getTransferObject();

    /**
     * 멤버 변수들을 담고 있는 데이타 Map을 설정한다.
     * @param data java.util.HashMap
     */
    void setTransferObject(HashMap data);

    void clearTransferObject();

    /**
     * @return int
     */
    int getCommand();

    /**
     * @param cmd int
     */
    void setCommand(int cmd);

    /**
     * @return java.lang.String
     */
    String getCommandType();

    /**
     * @param cmdType java.lang.String
     */
    void setCommandType(String cmdType);

    /**
     * @return boolean
     */
    boolean isMultiple();

    /**
     * @param isMultiple boolean
     */
    void setMultiple(boolean isMultiple);

    /**
     * @return java.lang.String
     */
    String getParameter();

    /**
     * @param param java.lang.String
     */
    void setParameter(String param);

    /**
     * @param flag boolean
     * @param msg java.lang.String
     * @param result java.lang.Object
     */
    void setResult(boolean flag, String msg, Object result);


    /**
     * @return java.lang.Object
     */
    Object getResultData();

    /**
     * @return boolean
     */
    boolean isSuccess();

    /**
     * @return java.lang.String
     */
    String getErrorMessage();

    /**
     * @param aKey java.lang.String
     * @return java.lang.Object
     */
    Object getValue(String aKey);

    /**
     * @param aKey java.lang.String
     * @param val java.lang.Object
     */
    void setValue(String aKey, Object val);


    /**
     * Agent 파일 배치, 빌드 서버로 파일을 전송할 때 사용 함.
     * @param file byte[]
     */
    public  void setFileSource(byte[] file);

    /**
     * Agent 파일 배치, 빌드 서버로 파일을 전송할 때 사용 함.
     * @return byte[]
     */
    public byte[] getFileSource();

    boolean isNeedResponse();

    void process();

    /**
     * @return java.lang.String
     */
    String getMessage();

    /**
     * @param msg java.lang.String
     */
    void setMessage(String msg);
}
