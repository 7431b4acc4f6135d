package com.ellenix.cf.daemon.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logging of the agent and the relay server (java.util.logging).<BR>
 * configure() writes the log to one file that rolls over daily: the file of an earlier day is renamed to
 * "&lt;file&gt;.yyyy-MM-dd", the names that LogCleanerTask looks for and deletes after the kept days.
 * Before configure() the logger writes to the console.
 */
public class AgentLogService
{
    /**
     * Records of child loggers under this name also reach the handler set here.
     */
    private static final Logger logger = Logger.getLogger("com.ellenix.cf.daemon");

    private static DailyFileHandler handler = null;

    public static Logger getLogger()
    {
        return logger;
    }

    /**
     * Sends the log to the given file (its folder is made when missing), in place of an earlier file.
     * @param logFile log file path
     */
    public static synchronized void configure(String logFile)
    {
        // The earlier handler is closed first, so that two handlers never write the same records.
        if (handler != null)
        {
            logger.removeHandler(handler);
            handler.close();
            handler = null;
        }
        try
        {
            handler = new DailyFileHandler(new File(logFile));
            logger.addHandler(handler);
            // Parent handlers are off so that records don't also go to the console.
            logger.setUseParentHandlers(false);
        }
        catch (Exception e)
        {
            // When the file can't be opened, the console takes the log again and the error below
            // is seen there.
            logger.setUseParentHandlers(true);
            logger.severe("Can't open log file " + logFile + " : " + e.getMessage());
        }
    }

    /** File handler that renames the file to file.yyyy-MM-dd when the day changes. */
    static class DailyFileHandler extends Handler
    {
        private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        private final File file;
        private Writer out;
        private String day;

        DailyFileHandler(File file) throws Exception
        {
            // The path is made absolute so that a bare file name still has a parent folder to
            // create. Only a root path has none.
            this.file = file.getAbsoluteFile();
            if (this.file.getParentFile() != null)
            {
                this.file.getParentFile().mkdirs();
            }
            setFormatter(new LineFormatter());
            // Day of the open file. publish rolls the file when a record's day differs from it.
            day = dayFormat.format(new Date());
            // a file left from an earlier day is rolled first
            if (this.file.exists() && this.file.length() > 0)
            {
                // The day of the last write, taken from the file time, names the rolled file.
                String fileDay = dayFormat.format(new Date(this.file.lastModified()));
                if (!fileDay.equals(day))
                {
                    roll(fileDay);
                }
            }
            open();
        }

        private void open() throws Exception
        {
            // Append mode: a restart on the same day keeps the lines written earlier that day.
            out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
        }

        private void roll(String oldDay)
        {
            File rolled = new File(file.getPath() + "." + oldDay);
            // A rolled file that already exists for that day is never overwritten. The current
            // file then goes on growing under its own name.
            if (!rolled.exists())
            {
                file.renameTo(rolled);
            }
        }

        public synchronized void publish(LogRecord record)
        {
            if (!isLoggable(record))
            {
                return;
            }
            try
            {
                // The day comes from the record's time, not from the clock at publish.
                String today = dayFormat.format(new Date(record.getMillis()));
                if (!today.equals(day))
                {
                    // The file is closed before the rename, because a file held open may not be
                    // renamed on some systems.
                    out.close();
                    roll(day);
                    day = today;
                    open();
                }
                out.write(getFormatter().format(record));
                out.flush();
            }
            catch (Exception e)
            {
                // Failures go to the handler's ErrorManager and are never thrown to the code that
                // logged.
                reportError(null, e, ErrorManager.WRITE_FAILURE);
            }
        }

        public synchronized void flush()
        {
            try
            {
                out.flush();
            }
            catch (Exception e)
            {
                reportError(null, e, ErrorManager.FLUSH_FAILURE);
            }
        }

        public synchronized void close()
        {
            try
            {
                out.close();
            }
            catch (Exception e)
            {
                reportError(null, e, ErrorManager.CLOSE_FAILURE);
            }
        }
    }

    /** One line per record: time, level, message, then the stack trace if any. */
    static class LineFormatter extends Formatter
    {
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

        /**
         * Synchronized because SimpleDateFormat is not thread-safe.
         */
        public synchronized String format(LogRecord record)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(timeFormat.format(new Date(record.getMillis()))).append(' ');
            sb.append(record.getLevel().getName()).append(' ');
            // formatMessage fills in the record's {0}-style parameters.
            sb.append(formatMessage(record)).append(System.getProperty("line.separator"));
            if (record.getThrown() != null)
            {
                StringWriter sw = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(sw));
                sb.append(sw.toString());
            }
            return sb.toString();
        }
    }
}
