/*
 * Sends Android logcat messages and copies them as tab-separated lines into a numbered log file in
 * public external storage. The single instance is built on the first initInstance or getInstance
 * call. At that point it chooses its file: debug.log if no earlier log exists, otherwise
 * debug.log.N+1, after deleting files older than a day. The file is opened only when setLevel
 * moves the level away from NONE. d, i and e then write through the shared streams, and
 * setLevel(NONE) or send closes them. Until a level is set, nothing is logged anywhere.
 */
package com.zenlerio.jio.jiocore.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

public class Logging {

    private static final String LOG_FILENAME = "debug.log";
    /**
     * Both the rotation scan and the new file use this directory, which the constructor creates if
     * it is missing.
     */
    private static final File LOGGING_DIR = Environment.getExternalStoragePublicDirectory("switchNwalk/logs");
    private static final String TAG = "Logging";

    /**
     * These three streams are opened together by openLogFile and closed together by closeLogFile.
     * writeToLogFile writes only when osw is non-null.
     */
    private FileOutputStream fos = null;
    private BufferedOutputStream bos = null;
    private OutputStreamWriter osw = null;

    private File mLogFile;

    // default to not logging
    private int mLogLevel = NONE;

    // some constants
    public static final int NONE = 0;
    /**
     * A higher level lets fewer calls through. DEBUG allows d, i and e. INFO allows i and e. ERROR
     * allows only e.
     */
    public static final int DEBUG = 1;
    public static final int INFO = DEBUG + 1;
    public static final int ERROR = INFO + 1;

    // lazily initialised singleton holder
    private static class LoggingHolder {
        /**
         * Class-holder idiom: the JVM runs the constructor once, on first access to LoggingHolder,
         * and class initialisation makes that thread-safe.
         */
        private static final Logging INSTANCE = new Logging();
    }

    private Logging() {

        // Example: with debug.log and debug.log.2 present, version is 2, so the new file is
        // debug.log.3. With only debug.log present, version is -1 and the new file is debug.log.0.
        int version = indexOfLatestLogFile();
        if (version != -1 || new File(LOGGING_DIR, LOG_FILENAME).exists()) {
            closeLogFile();
            clearOldLogFiles();
            // Old files are deleted before the name is chosen, but version was read earlier, so
            // the new index still follows the highest index seen.
            mLogFile = new File(LOGGING_DIR, LOG_FILENAME + "." + (version + 1));
        } else {
            mLogFile = new File(LOGGING_DIR, LOG_FILENAME);
        }
    }

    /**
     * Returns the same instance as getInstance. Either call triggers construction.
     */
    public static Logging initInstance() {
        return LoggingHolder.INSTANCE;
    }

    public static Logging getInstance() {
        return LoggingHolder.INSTANCE;
    }

    /**
     * closes the log file
     */
    public void send() {
        closeLogFile();
    }

    public void setLevel(int level) {
        Log.i(TAG, "setLevel(" + level + ")");
        // The file is opened only on a change from NONE, so repeated calls with non-NONE levels do
        // not reopen it.
        if (mLogLevel == NONE && level != NONE) {
            // the log file is closed but we want to log something .. so open it at this time
            openLogFile();
        }

        if (level == NONE) {
            closeLogFile();
            Log.d(TAG, "Log level is NONE .. nothing will be logged to file");
        }
        mLogLevel = level;
    }

    public void d(String tag, String data) {
        // The file line is written only if openLogFile created the writer. Logcat output does not
        // depend on that.
        if ((mLogLevel > NONE) && (mLogLevel <= DEBUG)) {
            Log.d(tag, data);
            writeToLogFile("D", tag, data);
        }
    }

    public void i(String tag, String data) {
        if ((mLogLevel > NONE) && (mLogLevel <= INFO)) {
            Log.i(tag, data);
            writeToLogFile("I", tag, data);
        }
    }

    public void e(String tag, String data) {
        if ((mLogLevel > NONE) && (mLogLevel <= ERROR)) {
            Log.e(tag, data);
            writeToLogFile("E", tag, data);
        }
    }

    public void e(String tag, String data, Exception e) {
        if ((mLogLevel > NONE) && (mLogLevel <= ERROR)) {
            Log.e(tag, data, e);
            // Only the exception's toString goes to the file, as a fourth column. Logcat receives
            // the full stack trace.
            writeToLogFile("E", tag, data, e.toString());
        }
    }


    private int indexOfLatestLogFile() {
        if (!LOGGING_DIR.exists()) {
            boolean created = LOGGING_DIR.mkdirs();
            Log.d(TAG, LOGGING_DIR.getAbsolutePath() + " created? " + created);
        }
        // The filter keeps every name starting with debug.log, including debug.log itself and
        // suffixed variants.
        File[] logs =
                LOGGING_DIR.listFiles(
                        new FilenameFilter() {
                            @Override
                            public boolean accept(File file, String name) {
                                boolean _accept = false;
                                if (name.startsWith(LOG_FILENAME)) {
                                    _accept = true;
                                }
                                return _accept;
                            }
                        });

        int numLogs = (logs == null) ? 0 : logs.length;
        int version = -1;

        for (int i = 0; i < numLogs; i++) {
            File log = logs[i];
            // For debug.log.7 the last dot gives the suffix "7". For debug.log the suffix is
            // "log", which is skipped below.
            int index = log.getName().lastIndexOf('.') + 1;
            if (index == 0) {
                continue;
            }
            final String filenameSuffix = log.getName().substring(index);
            if (filenameSuffix.equals("log")) {
                continue;
            }
            int logVersion;
            try {
                logVersion = Integer.parseInt(filenameSuffix);
            } catch (NumberFormatException e) {
                // Suffixes that are not numbers, such as "logx", are ignored rather than aborting
                // the scan.
                continue;
            }
            if (logVersion > version) {
                version = logVersion;
            }
        }
        return version;
    }

    private void clearOldLogFiles() {

        File[] logs =
                LOGGING_DIR.listFiles(
                        new FilenameFilter() {
                            @Override
                            public boolean accept(File file, String name) {
                                boolean _accept = false;
                                if (name.startsWith(LOG_FILENAME)) {
                                    _accept = true;
                                }
                                return _accept;
                            }
                        });
        int numLogs = (logs == null) ? 0 : logs.length;
        for (int i = 0; i < numLogs; i++) {
            File log = logs[i];
            // 24*60*60*1000 is 86,400,000 ms, one day, which fits in an int. Every matching file
            // older than that is deleted, including plain debug.log.
            if ((System.currentTimeMillis() - log.lastModified()) > 24*60*60*1000) {
                // the log is older than 24 hours .. remove it
                log.delete();
            }
        }
    }

    private void openLogFile() {
        if (!mLogFile.exists()) {
            boolean succ = false;
            try {
                succ = mLogFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "Problem creating mLogFile: " + e.toString());
            }
            Log.d(TAG, "mLogFile " + mLogFile + " created? " + succ);
        } else {
            Log.d(TAG, "mLogFile " + mLogFile + " already exists");
        }

        try {
            if (!mLogFile.canWrite()) {
                Log.e(TAG, "Logfile is not writable");
            } else {
                // FileOutputStream without the append flag truncates a file that already exists,
                // so reopening starts it empty.
                fos = new FileOutputStream(mLogFile);
                bos = new BufferedOutputStream(fos);
                osw = new OutputStreamWriter(bos);
            }
        } catch (Exception e) {
            Log.e(TAG, "problem creating output streams: " + e.toString());
            // Closes any stream opened before the failure, so a half-built chain does not keep the
            // file handle.
            closeLogFile();
        }
    }

    private void closeLogFile() {
        // Closing osw also closes bos and fos underneath it. The later closes handle the case
        // where only some streams were created.
        if (osw != null) {
            try {
                osw.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        if (bos != null) {
            try {
                bos.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    private void writeToLogFile(String msg, String tag, String data) {
        writeToLogFile(msg, tag, data, null);
    }

    private void writeToLogFile(String msg, String tag, String data, String trace) {
        if (osw != null) {
            try {
                final String dateTime = new Date().toString();

                // Line format: level letter, Date.toString() time, tag, data, and optionally the
                // trace, separated by tabs, ending with a newline.
                osw.append(msg).append("\t").
                        append(dateTime).append("\t").
                        append(tag).append("\t").
                        append(data).
                        append(trace != null ? ("\t" + trace) : "").
                        append("\n");
                // Flushing after every line puts each entry on disk right away, so entries survive
                // a crash at the cost of a write per call.
                osw.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
