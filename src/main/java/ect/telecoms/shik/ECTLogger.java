/*
 * Static logger. Every call writes to logcat first; append then adds a timestamped line to the
 * file once init has found or made its folder. init and append both lock on the class, so lines
 * from different threads don't interleave and logFile is set only once.
 */
package ect.telecoms.shik;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat. Once init has run (when storage permission is granted) each line is also appended
 * to LOG_FILE on external storage; lines from JS are marked "JS".
 */
public class ECTLogger {
    public static final String LOG_FILE = "ECTLogs/ect.log";
    private static File logFile;

    public static synchronized void init() {
        // Repeat calls do nothing once a file is set. A failed mkdirs leaves logFile null, so a
        // later call tries again.
        if (logFile != null) return;
        File file = new File(Environment.getExternalStorageDirectory(), LOG_FILE);
        File dir = file.getParentFile();
        // An existing folder skips mkdirs.
        if (dir.isDirectory() || dir.mkdirs()) {
            logFile = file;
        }
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
        append("V", tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
        append("W", tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
        append("E", tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        // The stack trace follows the message in the file, on its own lines.
        append("E", tag, message + "\n" + Log.getStackTraceString(throwable));
    }

    public static void logJS(String message) {
        Log.i("JS", message);
        append("I", "JS", message);
    }

    private static synchronized void append(String level, String tag, String message) {
        if (logFile == null) return;
        // Each line reads time, level/tag, then the message, for example "<time> W/Net: timeout".
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The file is opened in append mode for each line and closed straight after, so earlier
        // content is kept.
        try (Writer writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            // A failed write is only reported to logcat; it is never thrown to the caller.
            Log.w("ECTLogger", "cannot write " + logFile + ": " + e);
        }
    }
}
