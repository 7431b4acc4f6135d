/*
 * Holds connection settings for a target machine and converts them to and from the key/value map
 * form. toHashMap and setAll use the same key names, so a map produced by one can be read by the
 * other.
 */
package com.ellenix.cf.rt.resources.run;

import java.util.HashMap;

public class ConnectInfoBean {
  String machineType;
  String checkOutTargetPath;
  String remotePath;
  String connectType;
  String ip;
  int port;
  String ftpId;
  String ftpPwd;

  public String getRemotePath() {
    return remotePath;
  }

  public void setRemotePath(String remotePath) {
    this.remotePath = remotePath;
  }

  public String getCheckOutTargetPath() {
    return checkOutTargetPath;
  }

  public void setCheckOutTargetPath(String checkOutTargetPath) {
    this.checkOutTargetPath = checkOutTargetPath;
  }

  public String getMachineType() {
    return machineType;
  }

  public void setMachineType(String machineType) {
    this.machineType = machineType;
  }

  public String getConnectType() {
    return connectType;
  }

  public void setConnectType(String connectType) {
    this.connectType = connectType;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getFtpId() {
    return ftpId;
  }

  public void setFtpId(String ftpId) {
    this.ftpId = ftpId;
  }

  public String getFtpPwd() {
    return ftpPwd;
  }

  public void setFtpPwd(String ftpPwd) {
    this.ftpPwd = ftpPwd;
  }

  /**
   * Cache filled on the first toHashMap call; later setter or setAll calls do not update it.
   */
  HashMap map = null;

  public HashMap toHashMap() {
    if (map == null) {
      map = new HashMap();
      map.put("TARGET_IP", getIp());
      // The port is stored as a String, e.g. 21 becomes "21", matching the parse in setAll.
      map.put("TARGET_PORT", "" + getPort());
      map.put("FTP_ID", getFtpId());
      map.put("FTP_PASSWORD", getFtpPwd());
      map.put("MACHINE_TYPE", getMachineType());
      map.put("CONNECT_TYPE", getConnectType());
      map.put("CHKOUT_TARGET_PATH", getCheckOutTargetPath());
      map.put("REMOTE_PATH", getRemotePath());
      // remotePath is written under both REMOTE_PATH and TARGET_PATH.
      map.put("TARGET_PATH", getRemotePath());
    }
    return map;
  }

  public void setAll(HashMap map) {
    this.ip = (String) map.get("TARGET_IP");
    // TARGET_PORT must hold a numeric String; a missing or non-numeric value makes parseInt throw
    // after ip has already been set, leaving the remaining fields unchanged.
    this.port = Integer.parseInt((String) map.get("TARGET_PORT"));
    this.ftpId = (String) map.get("FTP_ID");
    this.ftpPwd = (String) map.get("FTP_PASSWORD");
    this.machineType = (String) map.get("MACHINE_TYPE");
    this.connectType = (String) map.get("CONNECT_TYPE");
    this.checkOutTargetPath = (String) map.get("CHKOUT_TARGET_PATH");
    if (map.get("REMOTE_PATH") != null)
      this.remotePath = (String) map.get("REMOTE_PATH");
    // When both keys are present TARGET_PATH wins; when neither is, remotePath keeps its previous
    // value.
    if (map.get("TARGET_PATH") != null)
      this.remotePath = (String) map.get("TARGET_PATH");
  }
}
