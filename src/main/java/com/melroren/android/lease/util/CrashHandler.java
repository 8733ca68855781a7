/*
 * Installs itself as the process-wide default handler for uncaught exceptions. For each crash it
 * writes a timestamped text file holding the time, the thread name, the app version and the stack
 * trace, then passes the exception to whichever handler was the default before. init must run
 * before the crashes it should record, and writing the file never stops the exception from being
 * passed on.
 */
package com.melroren.android.lease.util;

import android.content.Context;

import com.melroren.android.lease.util.log.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes each uncaught exception as a text file into LeaseUtil.getCrashLogDir(), then hands it
 * on to the handler that was the default before init.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;

    /**
     * The default handler from before init; it is null when there was none, and then only the log
     * is written.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init keeps the first previous handler instead of pointing at itself.
        if (current != this) {
            defaultHandler = current;
        }
        // Takes effect for every thread in the process, not just the caller's.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Throwable is caught so a failed write still lets the previous handler run.
        try {
            saveCrashLog(thread, ex);
        } catch (Throwable e) {
            AppLog.log("CrashHandler", "crash log not written: " + e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashLog(Thread thread, Throwable ex) throws Exception {
        Date now = new Date();
        // Milliseconds in the name keep two crashes in the same second apart, e.g.
        // crash-20240101-120000-123.txt; both formats use the default time zone.
        String fileName = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(now) + ".txt";
        File file = new File(LeaseUtil.getCrashLogDir(), fileName);
        // A file with the same name would be overwritten, not appended to.
        PrintWriter writer = new PrintWriter(new FileOutputStream(file));
        try {
            writer.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
            writer.println("thread=" + thread.getName());
            writer.println("version=" + LeaseUtil.getAppVersionName());
            writer.println();
            ex.printStackTrace(writer);
        } finally {
            // Closing in finally flushes what was written even when printing the trace fails.
            writer.close();
        }
        AppLog.log("CrashHandler", "crash log written to " + file.getPath());
    }
}
