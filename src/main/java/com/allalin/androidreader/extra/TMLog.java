/*
 * Logs messages to logcat and appends the d, i, w and e entries to a size-capped text file in the
 * app's external files directory. The file, writer and date format are static, created lazily on
 * the first file write, and shared by every call. d writes only while a debugger is attached or
 * awaited, ed writes to logcat alone, and i, w and e always write. Each file line is flushed at
 * once, and entries logged before the application context exists go to logcat only.
 */
package com.allalin.androidreader.extra;

import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.androidreader.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class TMLog {
    //<editor-fold desc="Fields">
    static File             logFile     = null;
    /**
     * Created on first use by getDateTimeStamp.
     */
    static SimpleDateFormat dateFormat  = null;
    /**
     * Stays open between calls, so each entry does not reopen the file.
     */
    static BufferedWriter   writer      = null;
    //</editor-fold>

//<editor-fold desc="State">
    public static void separator() {
        i(TMLog.class, "================================================================================");
    }

    /**
     * Logs used and total disk space from DeviceUtil as human-readable sizes.
     */
    public static void diskUsage() {
        long usedSpace = DeviceUtil.getUsedDiskSpace();
        long totalSpace = DeviceUtil.getTotalDiskSpace();

        String formattedUsedSpace = FileUtil.formatFileSize(usedSpace);
        String formattedTotalSpace = FileUtil.formatFileSize(totalSpace);

        i(TMLog.class, "SD Card Usage: " + formattedUsedSpace + " of " + formattedTotalSpace);
    }

//</editor-fold>

//<editor-fold desc="Log to Logcat">
    public static void d(Class<?> c, String msg) {
        // Debug entries are dropped entirely, from both logcat and the file, unless a debugger is
        // connected or being waited for.
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            String tag = c.getName();
            Log.d(tag, msg);
            logToFile("DEBUG", tag, msg);
        }
    }

    public static void d(Class<?> c, String msg, JSONObject jsonObject) {
        d(c, msg + " " + formatJson(jsonObject));
    }

    public static void ed(Class<?> c, String msg) {
        // Logs only with extended logging and a connected debugger, or with a waiting debugger
        // alone. The entry goes to logcat under the fixed tag DEVELOPER with the class name
        // appended, and never to the file.
        if ((PlistProperties.extentedLogging() && Debug.isDebuggerConnected()) || Debug.waitingForDebugger()) {
            String tag = c.getName();
            Log.d("DEVELOPER", msg + " // " + tag);
        }
    }

    public static void i(Class<?> c, String msg, JSONObject jsonObject) {
        i(c, msg + " " + formatJson(jsonObject));
    }

    public static void i(Class<?> c, String msg) {
        String tag = c.getName();
        Log.i(tag, msg);
        // The trailing space pads INFO and WARN to the width of ERROR and DEBUG, so the level
        // column lines up in the file.
        logToFile("INFO ", tag, msg);
    }

    public static void w(Class<?> c, String msg) {
        String tag = c.getName();
        Log.w(tag, msg);
        logToFile("WARN ", tag, msg);
    }

    public static void e(Class<?> c, String msg) {
        String tag = c.getName();
        Log.e(tag, msg);
        logToFile("ERROR", tag, msg);
    }

    public static void e(Class<?> c, Throwable e) {
        e(c, formatThrowable(e));
    }

    public static void e(Class<?> c, String msg, Throwable e) {
        // The message and the stack trace become two separate entries. A null throwable formats to
        // an empty string, so only the message is logged.
        e(c, msg);
        String stackTrace = formatThrowable(e);
        if (stackTrace != null && !stackTrace.isEmpty()) {
            e(c, formatThrowable(e));
        }
    }

    /**
     * For an Exception argument Java picks this overload over the Throwable one because its
     * parameter type is more specific; the output is the same stack trace.
     */
    public static void e(Class<?> c, Exception e) {
        e(c, formatException(e));
    }

    public static void e(Class<?> c, String msg, Exception e) {
        e(c, msg);
        String stackTrace = formatException(e);
        if (stackTrace != null && !stackTrace.isEmpty()) {
            e(c, formatException(e));
        }
    }
//</editor-fold>

//<editor-fold desc="Private methods">
    private static String getDateTimeStamp() {
        if (dateFormat == null) {
            // Locale.ENGLISH keeps the timestamp's digits ASCII whatever the device locale.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        }
        Date dateNow = Calendar.getInstance().getTime();
        return dateFormat.format(dateNow);
    }

    private static void logToFile(String logLevel, String logMessageTag, String logMessage) {
        try {
            // Prepare log file
            if (logFile == null) {
                // Without a context the method returns with logFile still null, so a later call
                // tries again.
                Context context = ReaderApplication.getAppContext();
                if (context == null) {
                    // context not loaded yet
                    return;
                }
                logFile = new File(context.getExternalFilesDir(null), "twixl-publisher.log");
            }

            // Past 1,000,000 bytes the whole file is deleted rather than trimmed, and the next
            // entry starts a fresh file.
            if (logFile.exists() && logFile.length() > 1000000) {
                // Close the writer so it gets reopened on the new file
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                    writer = null;
                }
                //noinspection ResultOfMethodCallIgnored
                logFile.delete();
            }

            if (!logFile.exists()) {
                Log.i("TMLog", "Creating log file: " + logFile);
                //noinspection ResultOfMethodCallIgnored
                logFile.createNewFile();
            }
            if (writer == null) {
                // true opens the file in append mode, so entries from earlier runs are kept until
                // rotation.
                writer = new BufferedWriter(new FileWriter(logFile, true));
            }

            // Keeps only the simple class name, e.g. "com.allalin.androidreader.extra.TMLog"
            // becomes "TMLog"; a tag without a dot is kept whole.
            String className = logMessageTag.substring(logMessageTag.lastIndexOf('.') + 1);

            // Each line reads timestamp | level | class | message and ends in CRLF.
            writer.write(String.format("%1s | %2s | %3s | %4s\r\n", getDateTimeStamp(), logLevel, className, logMessage));
            // Flushing after every entry puts each line on disk right away, at the cost of one
            // flush per log call.
            flush();

        } catch (IOException ioe) {
            // Write failures go to logcat only; logToFile never throws to its caller.
            Log.e("TMLog", "Unable to flush the logfile.", ioe);

        } catch (Exception e) {
            Log.e("TMLog", Log.getStackTraceString(e));
        }
    }

    /**
     * Public so callers can flush outside logToFile; it does nothing before the writer has been
     * opened.
     */
    public static void flush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException ioe) {
                Log.e("TMLog", "Unable to flush the logfile.", ioe);
            }
        }
    }

    private static String formatThrowable(Throwable e) {
        // A null throwable, or a failure while printing it, leaves the empty string, which the
        // message overloads skip.
        String stack = "";
        if (e != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                stack = sw.toString();

            } catch (Exception ex) {
            }

        }
        return stack;
    }

    private static String formatException(Exception e) {
        String stack = "";
        if (e != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                stack = sw.toString();

            } catch (Exception ex) {
            }
        }
        return stack;
    }

    private static String formatJson(JSONObject jsonObject) {
        String msg;
        try {
            // Create a pretty printed JSON string
            msg = jsonObject.toString(4);
        } catch (Exception ex) {
            // Fallback
            TMLog.e(TMLog.class, "jsonFormat", ex);
            // Falls back to compact single-line JSON after logging why pretty printing failed.
            msg = jsonObject.toString();
        }
        return msg;
    }
//</editor-fold>

}
