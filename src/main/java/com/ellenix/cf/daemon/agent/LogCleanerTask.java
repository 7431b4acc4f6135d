/*
 * Deletes rotated copies of one log file once they are older than a configured number of days, run
 * as a TimerTask on a schedule. The constructor fixes the file and the day count; each run
 * computes a cutoff file name and removes older sibling files in the same directory.
 */
package com.ellenix.cf.daemon.agent;

import com.ellenix.cf.daemon.log.AgentLogService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;
import java.util.logging.Logger;

public class LogCleanerTask extends TimerTask
{

    Logger log = AgentLogService.getLogger();

    File _logFile = null; // 대상이 되는 로그화일

    int _days = 30; // Default

    public LogCleanerTask(String log, String days)
    {
        _logFile = new File(log);

        this.log.info("Log File Location : " + _logFile.getAbsolutePath());

        try
        {
            // An unparsable day count is logged, and the default of 30 is kept.
            _days = Integer.parseInt(days);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.log.severe(e.getMessage());
        }

        this.log.info("Past Standard Days for Deleting : -" + _days + " days");
    }

    /*
     * (비Javadoc)
     * 
     * @see java.util.TimerTask#run()
     */
    public void run()
    {
        try
        {
            if (_logFile != null)
            {
                log.info("Wake Up Log Cleaner");
                // Log 제거 기준 날짜 구하기
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.DAY_OF_MONTH, _days * (-1));
                // The cutoff name has the form name.yyyy-MM-dd, which sorts as text in date order,
                // so a string comparison against it orders the rotated files by day.
                String lastLogName = _logFile.getName() + "."
                        + (new SimpleDateFormat("yyyy-MM-dd")).format(cal
                                .getTime());
                log.info("Wake Up Log Cleaner=" + lastLogName); // 제거 기준
                                                                // 로그화일이름

                // 로그 제거하기
                File[] files = _logFile.getParentFile().listFiles();
                int size = files.length;
                String name = _logFile.getName();
                // With _days 30 and base Agent.log, a file whose date suffix is 31 days back sorts
                // below the cutoff and is deleted. The file exactly 30 days back compares equal,
                // not less, so it is kept, and the live file is excluded by its name.
                for (int i = 0; i < size; i++)
                {
                    // 현재 로그화일이 아니고 이름이 제거 기준 로그화일이름보다 앞서면 파일 제거
                    if (!files[i].getName().equals(name)
                            && files[i].getName().startsWith(name + ".")
                            && files[i].getName().compareTo(lastLogName) < 0)
                    {
                        log.info("Delete Past Log File : "
                                + files[i].getAbsolutePath());
                        files[i].delete(); // 제거
                    }

                }

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.severe(e.getMessage());
        }

    }
}
