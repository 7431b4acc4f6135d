/*
 * Daemon command that carries a file's raw bytes alongside a command code set through setCommand;
 * process does nothing, so the payload is only stored and returned.
 */
package com.ellenix.cf.rt.file;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;

public class FileDeployCommand extends AbstractBaseCommand {
  /** for serialization */
  private static final long serialVersionUID = 5901807120131711005L;

  byte[] source_file = null;

  public FileDeployCommand() { super(); }
  public FileDeployCommand(int cmd){
    super();
    setCommand(cmd);
  }

  public void setFileSource(byte[] file_source) {
      this.source_file = file_source;
  }
  public byte[] getFileSource() {
      return this.source_file;
  }

  public void process() {}


}
