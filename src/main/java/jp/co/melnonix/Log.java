package jp.co.melnonix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The library's log. Output 0 writes to the console (android.util.Log) and to the log file, 1 to
 * the console only, 2 nowhere. Level 0 writes debug, info and error, 1 info and error, 2 errors
 * only. The file starts over when a line would take it past the maximum size.
 */
class Log {

    private static final String TAG = "MelnoNix";
    private static final int DEBUG = 0;
    private static final int INFO = 1;
    private static final int ERROR = 2;

    private static int logOutPut = 2;
    private static int nowLevel = ERROR;
    private static long maxFileSize = 1024 * 10;
    private static File logFile = null;

    static synchronized void setLogOutPut(int output) {
        logOutPut = output;
    }

    static synchronized void setMaxFileSize(int size) {
        maxFileSize = size;
    }

    static synchronized void setNowLevel(int level) {
        nowLevel = level;
    }

    static synchronized void setLogFile(File file) {
        logFile = file;
    }

    static void debug(String message) {
        write(DEBUG, message);
    }

    static void info(String message) {
        write(INFO, message);
    }

    static void error(String message) {
        write(ERROR, message);
    }

    private static synchronized void write(int level, String message) {
        if (level < nowLevel || logOutPut == 2) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        String line = caller.getClassName() + "." + caller.getMethodName() + ": " + message;
        android.util.Log.println(level == DEBUG ? android.util.Log.DEBUG : level == INFO ? android.util.Log.INFO : android.util.Log.ERROR, TAG, line);
        if (logOutPut != 0 || logFile == null) return;
        String text = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()) + " " + line + "\n";
        boolean append = logFile.length() + text.length() <= maxFileSize;
        try (FileWriter writer = new FileWriter(logFile, append)) {
            writer.write(text);
        } catch (IOException e) {
            android.util.Log.e(TAG, "log file: " + e.getMessage());
        }
    }
}
