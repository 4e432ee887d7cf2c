/*
 * Writes tagged, timestamped log lines to debug.log in the public external-storage directory
 * JioSwitch/logs and mirrors them to Android's Log. Creating the single instance renames the
 * existing debug.log to the next numbered suffix, prunes old copies, opens an append stream and
 * starts a background writer thread. The debug, info and error methods filter by level and put
 * lines on a bounded queue, which the writer thread drains into the stream until close sets the
 * stream to null.
 */
package com.zenlerio.jio.jiocore.support;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FileLogger {
  /**
   * Timestamp for each entry: day name, month, day, 24-hour time with milliseconds, and the
   * numeric zone offset from Z.
   */
  private static final SimpleDateFormat dateFormat
      = new SimpleDateFormat("EEE MMM d, HH:mm:ss.SSS Z", Locale.ENGLISH);
  private static final File logDir
      = Environment.getExternalStoragePublicDirectory("JioSwitch/logs");
  /**
   * Matches debug.log and its rotated copies debug.log.1, debug.log.2 and so on, and also any
   * other name beginning with that text.
   */
  private static final FilenameFilter logFileFilter = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String name) {
      return name.startsWith("debug.log");
    }
  };

  private static FileLogger instance;


  private File logFile;
  private FileOutputStream logStream = null;
  /**
   * 0 means nothing is written; debug, info and error each check which levels let their lines
   * through.
   */
  private int level = 0;

  /**
   * Capacity 500; once it is full, enqueue's put blocks the caller until the writer thread takes
   * an entry.
   */
  private BlockingQueue<String> queue = new LinkedBlockingQueue<>(500);


  private FileLogger() {
    openLogFile();
  }

  /**
   * Rotation runs before the stream opens, so appends go to a new debug.log rather than the
   * rotated one. When no log exists yet (index -1), nothing is renamed or pruned.
   */
  private void openLogFile() {
    logFile = new File(logDir, "debug.log");
    Log.d("Logging", "log file: " + logFile + ", exists? "
        + (logFile == null ? "-" : logFile.exists()) + ", writeable? "
        + (logFile != null ? logFile.canWrite() : "-"));
    int logFileIndex = findLastLogIndex();
    if (logFileIndex != -1) {
      // Example: with debug.log and debug.log.2 present the index is 2, so debug.log becomes
      // debug.log.3.
      renameLogFile(logFileIndex, logFile);
      pruneOldLogs();
    }

    try {
      if (logStream != null) {
        logStream.flush();
        logStream.close();
      }
      // true opens in append mode, so if the rename did not happen, new lines follow the old
      // content.
      logStream = new FileOutputStream(logFile, true);
    } catch (Exception e) {
      Log.e("Logging", "enableLogToFile: problem " + e.toString());
    }

    // writes queued entries to the log file until the stream is closed
    new Thread(new Runnable() {
      @Override
      public void run() {
        // The one-second poll timeout lets the loop see close() setting logStream to null even
        // when no entries arrive, and the thread then ends.
        while (logStream != null) {
          String entry = null;
          try {
            entry = queue.poll(1000, TimeUnit.MILLISECONDS);
            if (logStream != null && entry != null) {
              logStream.write(entry.getBytes("UTF-8"));
            }
          } catch (Exception e) {
            Log.e("Logging", "problem recording log line " + entry + ": " + e.toString());
          }
        }
      }
    }).start();
  }

  /**
   * Creates the shared logger on the first call. Later calls return the same object until reset
   * replaces it.
   */
  public static FileLogger getInstance() {
    if (instance == null) {
      instance = new FileLogger();
    }
    return instance;
  }

  /**
   * Also creates the directory if it is absent. Example: debug.log, debug.log.1 and debug.log.4
   * give 4, and debug.log.old is skipped as non-numeric. The result is -1 when no matching file
   * exists or logDir is null.
   */
  private int findLastLogIndex() {
    int maxIdx = -1;
    if (logDir == null) {
      return maxIdx;
    }
    if (!logDir.exists()) {
      boolean ok = logDir.mkdirs();
      Log.d("Logging", logDir.getAbsolutePath() + " created? " + ok);
    }
    File[] logFiles = logDir.listFiles(logFileFilter);
    int numberOfLogs = (logFiles == null ? 0 : logFiles.length);
    for (int i=0; i<numberOfLogs; i++) {
      String filePath = logFiles[i].getName();
      // Adding 1 to lastIndexOf turns "no dot" into 0, so names without a dot are skipped.
      int extensionPos = filePath.lastIndexOf('.') + 1;
      if (extensionPos != 0) {
        String extension = filePath.substring(extensionPos);
        if (extension.equals("log")) {
          maxIdx = 0;
        } else {
          try {
            int logFileIndex = Integer.parseInt(extension);
            if (logFileIndex > maxIdx) {
              maxIdx = logFileIndex;
            }
          } catch (NumberFormatException e) {
            Log.d("Logging", "ignoring log file with non-numeric suffix: " + filePath);
          }
        }
      }
    }
    return maxIdx;
  }

  /**
   * Builds a new logger and makes it the shared instance. Its constructor rotates debug.log again
   * and starts another writer thread.
   */
  public static FileLogger reset() {
    instance = new FileLogger();
    return instance;
  }

  /**
   * Level 0 disables file logging. Any other value is stored without a range check.
   */
  public void setLevel2(int level) {
    Log.i("Logging", "setLevel(" + level + ")");
    if (level == 0) {
      Log.i("Logging", "Log level is NONE .. nothing will be logged to file");
    }
    this.level = level;
  }

  /**
   * Passes for levels 1, 2 and 3. For example, level 3 passes error lines only and level 4 passes
   * nothing.
   */
  public void error(String tag, String msg) {
    if (level > 0 && level <= 3) {
      log("E", tag, msg);
      Log.e(tag, msg);
    }
  }

  /**
   * Keeps at most five debug.log* files in the order FileComparator(2, 1) gives them and deletes
   * the rest. It then deletes any remaining file last modified more than 48 hours ago.
   */
  private void pruneOldLogs() {
    File[] logFiles = logDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.startsWith("debug.log");
      }
    });
    if (logFiles != null) {
      List<File> logFileList = Arrays.asList(logFiles);
      Log.d("Logging", "unsorted files: " + logFileList);
      Collections.sort(logFileList, new FileComparator(2, 1));
      Log.d("Logging", "sorted files: " + logFileList);

      int len = (logFileList == null ? 0 : logFileList.size());
      Log.d("Logging", "there are " + len + " files available");
      final int MAX_LOGS = 5;
      if (len > MAX_LOGS) {
        // Example: with 7 files, subList(5, 7) deletes the sixth and seventh in sorted order.
        for (File f : logFileList.subList(MAX_LOGS, len)) {
          f.delete();
        }
      }

      for (File f : logFileList) {
        Log.d("Logging", "file " + f.getAbsolutePath() + " exists? " + f.exists());
        // Files deleted by the count limit are still in the list, so exists() skips them here.
        if (f.exists()) {
          long now = System.currentTimeMillis();
          long ageInMillis = now - f.lastModified();
          // 48 hours is 172,800,000 ms.
          final long MAX_AGE = 1000L * 60 * 60 * 48;
          if (ageInMillis > MAX_AGE) {
            f.delete();
          }
        }
      }
    }
  }

  /**
   * The finally block sets logStream to null even when flush or close throws. That stops the
   * writer thread and makes later enqueue calls drop their entries.
   */
  public void close() {
    if (logStream != null) {
      try {
        logStream.flush();
        logStream.close();
      } catch (Exception e) {
        Log.e("Logging", "enableLogToFile: problem " + e.toString());
      } finally {
        logStream = null;
      }
    }
  }

  public void debug(String tag, String msg) {
    // Only level 1 passes debug lines.
    if (level > 0 && level <= 1) {
      log("D", tag, msg);
      Log.d(tag, msg);
    }
  }

  public void info(String tag, String msg) {
    // Levels 1 and 2 pass info lines.
    if (level > 0 && level <= 2) {
      log("I", tag, msg);
      Log.i(tag, msg);
    }
  }

  /**
   * The new name is the given index plus one; for example, index 0 gives debug.log.1. A missing
   * oldLog is left alone.
   */
  private void renameLogFile(int index, File oldLog) {
    File newLog = new File(logDir, "debug.log." + (index + 1));
    if ((oldLog != null) && oldLog.exists()) {
      oldLog.renameTo(newLog);
    }
  }

  private void log(String level, String tag, String msg) {
    enqueue(level, tag, msg, null);
  }

  /**
   * Entries are dropped without notice when no stream is open. The fields are level, time, tag,
   * message and optional error text, separated by tabs and ended by a newline, e.g.
   * "I\t<time>\tNet\tconnected\n". A null msg becomes empty.
   */
  private void enqueue(String level, String tag, String msg, String errMsg) {
    if (logStream == null) {
      return;
    }

    final String dateTime = dateFormat.format(new Date());

    String entry = level.concat("\t").concat(dateTime).concat("\t").concat(tag).concat("\t")
        .concat(msg == null ? "" : msg).concat((errMsg != null) ? "\t" + errMsg : "").concat("\n");
    try {
      queue.put(entry);
    } catch (Exception e) {
      Log.e("Logging", "problem recording log line " + entry + ": " + e.toString());
    }
  }

}
