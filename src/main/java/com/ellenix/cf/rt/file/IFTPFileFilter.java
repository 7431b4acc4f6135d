package com.ellenix.cf.rt.file;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Filter over FTP listing entries; the client is passed so the current working directory can build
 * the full path.
 */
public interface IFTPFileFilter {

  /**
   * 
   * @param pathname
   *            The FTPFile to check.
   * 
   * @return If the FTPFile satisfies the filter, true is returned. Otherwise
   *         false is returned.
   */
  boolean accept(FTPClient client, FTPFile pathname);
}
