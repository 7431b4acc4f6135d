/*
 * Receives a serialized command over HTTP, saves any attached files under a new temporary
 * directory, runs the command and writes the same command object back in the response. The request
 * body is one object stream: the command first, then entries that are each a name object, a long
 * size and that many raw bytes. Connection commands process with the request. Other commands
 * process only when checkAuth returns true.
 */
package com.ellenix.cf.plugin.web;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.plugin.interfaces.connect.ConnectionCommand;
import com.ellenix.cf.util.ExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlugInServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  public static final String RCS_ID = "$Id: PlugInServlet.java,v 1.5 2017/08/14 08:48:40 devuser Exp $";

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  public void destroy() {
  }

  /**
   * Subclasses can override this to decide whether a non-connection command runs; when it returns
   * false, the command is still written back unprocessed.
   */
  protected boolean checkAuth(HttpServletRequest req, HttpServletResponse res, BaseCommand cmd) throws Exception {
    return true;
  }

  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    ObjectInputStream ois = null;
    ObjectOutputStream oos = null;
    
    try {
      res.setBufferSize(8192);
      
      ois = new ObjectInputStream(req.getInputStream());
      // The filter is set before the first readObject, so it applies to every object read from
      // this stream.
      ois.setObjectInputFilter(BaseCommand.SERIAL_FILTER);
      BaseCommand cmd = (BaseCommand) ois.readObject();
      
      String tempDir = System.getProperty("java.io.tmpdir");
      // Each request gets its own directory, named from the temp dir path with the current
      // millisecond time appended.
      String baseDir = tempDir + System.currentTimeMillis() + "/";
      // files transfer
      while (ois.available() > 0) {
          String fileName = (String) ois.readObject();
          long fileSize = ois.readLong();

          File file = new File(baseDir + fileName);
          // keep uploaded files inside the temporary base directory
          if (!file.getCanonicalPath().startsWith(new File(baseDir).getCanonicalPath() + File.separator)) {
              throw new IOException("Invalid file name: " + fileName);
          }
          file.getParentFile().mkdirs();
          FileOutputStream fout = new FileOutputStream(file);
          byte buf[] = new byte[1024];
          long size = 0;
          while (size < fileSize) {
              // never read past this file's bytes into the next entry
              int i = ois.read(buf, 0, (int) Math.min(buf.length, fileSize - size));
              // If the stream ends early, the file is left short and the loop stops.
              if (i < 0) {
                  break;
              }
              size += i;
              fout.write(buf, 0, i);
          }
          fout.close();
      }
      ois.close();

      oos = new ObjectOutputStream(res.getOutputStream());

      if(cmd instanceof ConnectionCommand) {
        ((ConnectionCommand)cmd).process(req);
      }
      else {
        if(checkAuth(req, res, cmd)) { 
          cmd.process();
        }
      }
      
      // The command is sent back after processing, so any results set on it reach the client.
      oos.writeObject(cmd);
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw new ServletException(e);
    } finally {
      try {
        if (ois != null) ois.close();
      } catch (Exception e) {
        ExceptionHandler.handleException(e);
      }
    }
  }
}
