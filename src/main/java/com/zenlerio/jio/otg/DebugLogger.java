/*
 * Appends leveled log lines to a file in public external storage and echoes each one to logcat.
 * The single instance is created lazily by getInstance. Its constructor finds the highest existing
 * log index, renames the current log to the next index, then trims the rotated set by count and
 * age. Each logging call checks the shared level threshold. writeLine then opens the file, appends
 * one line and closes it, so no handle stays open between calls.
 */
package com.zenlerio.jio.otg;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DebugLogger {
    private static DebugLogger instance;

    /**
     * Resolved once at class load; findLastLogIndex creates the directory on demand.
     */
    private static final File logDir = Environment.getExternalStoragePublicDirectory("FileShuttle/logs");


    /**
     * Matches the current log and every rotated copy, e.g. otg_debug.log and otg_debug.log.2,
     * since all start with the base name.
     */
    private static final FilenameFilter logFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith("otg_debug.log");
        }
    };

    /**
     * Most verbose to least. A threshold applies.
     * All messages are recorded to the log file equal to or above a given threshold.
     */
    private static final int VERBOSE = 1;
    private static final int DEBUG = 2;
    private static final int INFO = 3;
    private static final int ERROR = 4;

    private File logFile;

    /** Created only through getInstance(). */
    private DebugLogger() {
        initLogFile();
    }

    /**
     * Rotation and pruning run only when a matching file exists; with an empty directory lastIndex
     * is -1 and the first write creates the log.
     */
    private void initLogFile() {
        logFile = new File(logDir, "otg_debug.log");
        Log.d("Logging", "log file: " + logFile +
                ", exists? " + logFile.exists() +
                ", writable? " + (logFile == null ? "-" : logFile.canWrite()));

        int lastIndex = findLastLogIndex();
        if (lastIndex != -1) {
            rotateLogs(lastIndex);
            pruneOldLogs();
        }
    }

    /**
     * Returns the largest numeric suffix among matching files and skips names whose suffix is not
     * an integer; -1 means none found.
     */
    private int findLastLogIndex() {
        if (logDir == null) {
            return -1;
        }
        if (!logDir.exists()) {
            boolean r = logDir.mkdirs();
            Log.d("Logging", logDir.getAbsolutePath() + " created? " + r );
        }

        int lastIndex = -1;
        File[] logFiles = logDir.listFiles(logFilter);
        int count = (logFiles == null ? 0 : logFiles.length);
        for (int i = 0; i < count; i++) {
            String fileName = logFiles[i].getName();
            int dotPosition = fileName.lastIndexOf('.') + 1;
            if (dotPosition == 0) {
                continue;
            }
            String ext = fileName.substring(dotPosition);
            // The unsuffixed current log counts as index 0, so with only otg_debug.log present
            // rotation renames it to otg_debug.log.1.
            if (ext.equals("log")) {
                ext = "0";
            }
            int logIndex;
            try {
                logIndex = Integer.parseInt(ext);
            } catch (NumberFormatException e) {
                continue;
            }
            if (logIndex > lastIndex) {
                lastIndex = logIndex;
            }
        }
        return lastIndex;
    }

    /**
     * Only the current log is renamed; with lastIndex 2 it becomes otg_debug.log.3 and older
     * copies keep their names, so indices keep growing across launches.
     */
    private void rotateLogs(int lastIndex) {
        // rename logFile to the next higher index, e.g. otg_debug.log becomes otg_debug.log.1
        File index = new File(logDir, "otg_debug.log" + "." + (lastIndex+1) );
        if (logFile != null && logFile.exists()) {
            logFile.renameTo(index);
        }
    }

    private void pruneOldLogs() {
        File[] oldLogs = logDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("otg_debug.log");
            }
        });
        if (oldLogs != null) {
            List<File> pruneList = Arrays.asList(oldLogs);
            Collections.sort(pruneList, new FileComparator(2, 1));
            int n = pruneList.size();
            // Entries from sorted position 3 onward are deleted, so at most three matching files
            // survive the count rule.
            if (n > 3) {
                List<File> need2Prune = pruneList.subList(3, n);
                for (File f : need2Prune) {
                    f.delete();
                }
            }
            // Survivors last modified more than 48 hours (172,800,000 ms) ago are also deleted;
            // exists() skips files the count rule already removed.
            for(File f : pruneList) {
                if (f.exists()) {
                    // if last saved more than 2 days ago, delete
                    long msAgo = System.currentTimeMillis() - f.lastModified();
                    if (msAgo > 1000L*60*60*48) {
                        f.delete();
                    }
                }
            }
        }
    }

    private static final SimpleDateFormat formatter =
            new SimpleDateFormat("EEE MMM d, HH:mm:ss.SSS Z", Locale.ENGLISH);

    /**
     * Threshold shared by all logging methods; the default DEBUG lets debug, info and error
     * through but not verbose.
     */
    private int level = DEBUG;

    public static DebugLogger getInstance() {
        if (instance == null) {
            instance = new DebugLogger();
        }
        return instance;
    }

    /**
     * 0 disables both file and logcat output, as does any negative value or anything above 4,
     * because each method requires 0 < level <= its own constant.
     */
    public void setLevel(int level) {
        Log.i("Logging", "setLevel(" + level + ")");
        if (level == 0) {
            Log.i("Logging", "Log level is NONE .. nothing will be logged to file");
        }
        this.level = level;
    }

    public void verbose(String tag, String line) {
        // Only level 1 passes here; debug accepts 1–2, info 1–3 and error 1–4, so a lower level
        // records more.
        if (level > 0 && level <= VERBOSE) {
            this.writeEntry("V", tag, line);
            Log.v(tag, line);
        }
    }

    public void debug(String tag, String line) {
        if (level > 0 && level <= DEBUG) {
            this.writeEntry("D", tag, line);
            Log.d(tag, line);
        }
    }

    public void info(String tag, String line) {
        if (level > 0 && level <= INFO) {
            this.writeEntry("I", tag, line);
            Log.i(tag, line);
        }
    }

    public void error(String tag, String line) {
        if (level > 0 && level <= ERROR) {
            this.writeEntry("E", tag, line);
            Log.e(tag, line);
        }
    }

    private void writeEntry(String level, String tag, String line) {
        writeLine(level, Utils.timestamp(), tag, line, null);
    }

    private void writeLine(String level, String timestamp, String tag, String line, String extra) {
        // Without a log file the line is silently dropped.
        if (logFile == null) {
            return;
        }

        RandomAccessFile fout = null;
        String format = "%s %s %s %s %s\n";
        // Yields e.g. "D <timestamp> Tag message \n"; a null line becomes empty, and since
        // writeEntry passes null extra each line ends with a space.
        line = String.format(Locale.ENGLISH, format, level, timestamp, tag,
                (line == null ? "" : line), (extra == null ? "" : extra));

        try {
            fout = new RandomAccessFile(logFile, "rw");
            // Seeking to the current length appends instead of overwriting from the start, as "rw"
            // mode would otherwise do.
            fout.seek(fout.length());
            // writeBytes keeps only the low byte of each char, storing one byte per character.
            fout.writeBytes(line);
            
        } catch (Exception e) {
            Log.e("Logging", "problem recording log line " + line + ": " + e.toString());
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    Log.e("Logging", "problem closing file: " + e.toString());
                }
            }
        }
    }
}
