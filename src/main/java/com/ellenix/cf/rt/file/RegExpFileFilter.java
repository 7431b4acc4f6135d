/*
 * One regular-expression filter usable for local files, FTP listings and IBM i IFS files. Each
 * accept form builds a path string and tests it with String.matches; when includeSub is set,
 * directories pass unmatched so traversal can continue.
 */
package com.ellenix.cf.rt.file;

import com.ellenix.cf.util.PathHelper;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class RegExpFileFilter implements FilenameFilter, FileFilter, IFTPFileFilter, IFSFileFilter {
  String regExp;
  boolean includeSub = false;

  /**
   *
   * Constructor. This constructor checks filenames against the supplied
   * regExp.
   *
   * @param regExp
   *            The regExp to filter with.
   * @param includeSub
   *            Whether directories are always accepted.
   */
  public RegExpFileFilter(String regExp, boolean includeSub) {
    this.regExp = regExp;
    this.includeSub = includeSub;
  }

  public boolean accept(File pathname) {

    if(includeSub && pathname.isDirectory() )
      return true;

    String path = pathname.getPath();
    // invert backslashes for windows
    path = path.replace('\\', '/');
    return matches(path);
  }

  private boolean matches(String fileName) {
    // String.matches needs the whole path to match, so "txt" fails on "/a/b.txt" while ".*\.txt"
    // passes.
    if (fileName.matches(regExp)) {
      return true;
    } else {
      return false;
    }
  }
  public boolean accept(FTPClient client, FTPFile pathname) {
    if(includeSub && pathname.isDirectory())
      return true;
    String path = null;
    try {
      // The full path is rebuilt from the client's current directory, so that must be the listed
      // directory; a failed query rejects the entry.
      path = PathHelper.getFileFullPath(client.printWorkingDirectory(), pathname.getName().trim());
      return matches(path);
    } catch(IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  public boolean accept(IFSFile pathname) {
    try {
      if(includeSub && pathname.isDirectory() )
        return true;

      String path = pathname.getPath();
      return matches(path);
    } catch(Exception e) { return false; }
  }

  // used when FilenameFilter
  public boolean accept(File dir, String name) {
    // Tests the bare name, not a path, and ignores includeSub.
    return matches(name);
  }

}
