package com.ellenix.cf.daemon.cmd;

import com.ellenix.cf.util.CodeServiceUtil;

import java.util.HashMap;
import java.util.Properties;

/**
 * Remote 처리할 커맨드 처리기를 실제로 가져오는 FACTORY
 */
public class RemoteCommandFactory {
    /**
     * Created eagerly when the class loads. The private constructor keeps this the only instance.
     */
    private static RemoteCommandFactory instance = new RemoteCommandFactory();

    /**
     * 해당되는 class 가 없을 경우 처리되는 디폴트 커맨드 클래스 목록
     */
    private HashMap defaultClass = new HashMap();

    /**
     * When set, the properties replace the code service as the first lookup source, and the code
     * service is not consulted at all.
     */
    Properties m_config;

    /**
     * 싱글톤 인스턴스를 반환한다.
     *
     * @return RemoteCommandFactory
     */
    public static RemoteCommandFactory getInstance() {
        return instance;
    }

    /**
     * 디폴트 커맨드 클래스 목록을 등록한다.
     */
    private RemoteCommandFactory() {
        // Built-in fallbacks keyed cmdType_connectType_machineType or cmdType_connectType, e.g.
        // "BUILD_A_A" for type BUILD, connect A, machine A.
        defaultClass.put("DEPLOY_F",
                "com.ellenix.cf.daemon.cmd.deploy.ftp.FTPFileManager");
        defaultClass.put("DEPLOY_F_T",
                "com.ellenix.cf.daemon.cmd.deploy.ftp.FTPTandemFileManager");
        defaultClass.put("DEPLOY_F_I",
                "com.ellenix.cf.daemon.cmd.deploy.ftp.FTPMainFrameFileManager");
        defaultClass.put("DEPLOY_A",
                "com.ellenix.cf.daemon.cmd.deploy.agent.AgentStandardFileManager");
        defaultClass.put("DEPLOY_A_A",
                "com.ellenix.cf.daemon.cmd.deploy.agent.AgentAS400FileManager");
        defaultClass.put("DEPLOY_A_T",
                "com.ellenix.cf.daemon.cmd.deploy.agent.AgentTandemFileManager");

        defaultClass.put("BUILD_A",
                "com.ellenix.cf.daemon.cmd.build.agent.AgentStandardBuildManager");
        defaultClass.put("BUILD_F_I",
                "com.ellenix.cf.daemon.cmd.build.ftp.FTPMainFrameBuildManager");
        defaultClass.put("BUILD_A_A",
                "com.ellenix.cf.daemon.cmd.build.agent.AgentAS400BuildManager");
        defaultClass.put("BUILD_A_T",
                "com.ellenix.cf.daemon.cmd.build.agent.AgentTandemBuildManager");

        defaultClass.put("EXECUTE_A",
                "com.ellenix.cf.daemon.cmd.execute.agent.AgentStandardExecuteManager");

    }

    public void setConfig(Properties config) {
        m_config = config;
    }

    /**
     * @return java.lang.String
     * @param cmdType java.lang.String
     * @param machineType java.lang.String
     * @param connectType java.lang.String
     */
    protected String getClassName(String cmdType, String machineType, String connectType) {
        //코드 서비스에서 machineType 까지 포함한 CLASS 명을 먼저 찾는다
        String connClassName = CodeServiceUtil.findCode("CLASS_REMOTE_CMD", cmdType + "_" + connectType + "_" + machineType);
        // The key puts connectType before machineType, the reverse of the parameter order. If the
        // full key has no match, the shorter key is tried, e.g. "DEPLOY_A_X" falls back to
        // "DEPLOY_A".
        if (connClassName == null) {
            connClassName = CodeServiceUtil.findCode("CLASS_REMOTE_CMD", cmdType + "_" + connectType);
        }

        return connClassName;
    }

    /**
     * @return java.lang.String
     * @param cmdType java.lang.String
     * @param machineType java.lang.String
     * @param connectType java.lang.String
     */
    protected String getClassNameFromProperties(String cmdType, String machineType, String connectType) {
        //Properties 에서 machineType 까지 포함한 CLASS 명을 먼저 찾는다
        String connClassName = m_config.getProperty("CLASS_REMOTE_CMD." + cmdType + "_" + connectType + "_" + machineType);
        if (connClassName == null) {
            // Property names carry the prefix "CLASS_REMOTE_CMD.", e.g.
            // CLASS_REMOTE_CMD.BUILD_A_A.
            connClassName = m_config.getProperty("CLASS_REMOTE_CMD." + cmdType + "_" + connectType);
        }

        return connClassName;
    }

    /**
     * @return java.lang.String
     * @param cmdType java.lang.String
     * @param machineType java.lang.String
     * @param connectType java.lang.String
     */
    private String getDefaultClassName(String cmdType, String machineType, String connectType) {
        //설정된 CLASS 명이 없으면 DEFAULT 명
        String className = (String)defaultClass.get(cmdType + "_" + connectType + "_" + machineType);
        if (className == null) {
            className = (String)defaultClass.get(cmdType + "_" + connectType);
        }

        return className;
    }

    /**
     * 커맨드를 처리할 IProcessCommand 객체를 생성한다. 찾지 못하거나 생성에 실패하면 null.
     */
    public IProcessCommand getCmdFactoryObj(String cmdType, String machineType, String connectType) {
        String fmClassName = null;

        if (m_config == null) {
            fmClassName = getClassName(cmdType, machineType, connectType);
        } else {
            fmClassName = getClassNameFromProperties(cmdType, machineType, connectType);
        }

        // Defaults apply only when the chosen source has no entry for either key.
        if (fmClassName == null) {
            fmClassName = getDefaultClassName(cmdType, machineType, connectType);
        }

        if (fmClassName == null) {
            return null;
        }

        try {
            Class fmClass = Class.forName(fmClassName);
            // A new handler is made on every call. A missing class, a class that is not an
            // IProcessCommand, or one without a public no-argument constructor all end in null,
            // just as when no mapping exists.
            IProcessCommand fmObj = (IProcessCommand)fmClass.newInstance();
            return fmObj;
        } catch (Exception e) {
            return null;
        }

    }

}
