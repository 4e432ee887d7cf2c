package com.zenlerio.jio.wifi;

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

/**
 * Singleton that appends lines to wifi_debug.log under JioSwitch/logs in public storage.
 */
public class FileLogger {
	static {
		// created but never kept
		new SimpleDateFormat("EEE MMM d, HH:mm:ss.SSS Z", Locale.ENGLISH);
	}
	private static FileLogger instance;
	private File logFile;
	/**
	 * Each method logs only while level is at least 1 and at most its own bound: debug 2, info 3,
	 * error 4. So 3 drops debug, 4 keeps only errors, and 0 or above 4 logs nothing.
	 */
	private int level = 2;

	private final static File logDirectory = Environment
			.getExternalStoragePublicDirectory("JioSwitch/logs");
	private static final FilenameFilter logFileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith("wifi_debug.log");
		}
	};

	private FileLogger() {
		initLogFile();
	}

	private void initLogFile() {
		logFile = new File(logDirectory, "wifi_debug.log");
		Log.d("Logging", "log file: " + logFile + ", exists? " + logFile.exists() + ", writable? " + (logFile == null ? "-" : logFile.canWrite()));

		final int lastLogIndex = findLastLogIndex();
		// lastLogIndex will be either the index of the last existing log file, or -1 if no logs exist
		if (lastLogIndex != -1) {
			// The current file takes the next number past the highest, e.g. with .1 and .2 present
			// it becomes wifi_debug.log.3. New lines then go to a fresh wifi_debug.log.
			rotateLog(lastLogIndex); // rotate log file
			pruneOldLogs();
		}
	}

	/**
	 * Only the first call builds the instance, so rotation and pruning run once.
	 */
	public static FileLogger getInstance() {
		if (instance == null)
			instance = new FileLogger();

		return instance;
	}

	/**
	 * Returns the highest numeric suffix among wifi_debug.log files, 0 for the bare name, or -1 if
	 * there is none or no directory. Creates the directory if it is absent.
	 */
	private int findLastLogIndex() {
		int i = -1;

		if (logDirectory == null) {
			return i;
		}

		if (!logDirectory.exists()) {
			boolean rc = logDirectory.mkdirs();

			Log.d("Logging",  logDirectory.getAbsolutePath() + " created? " + rc);
		}

		int sequence = 0;

		final File[] logFiles = logDirectory.listFiles(logFileFilter);
		final int numLogs = logFiles == null ? 0 : logFiles.length;

		// look for log file
		for (int j = 0; j < numLogs; j++) {
			String name = logFiles[j].getName();
			int parsed = name.lastIndexOf('.') + 1;
			if (parsed != 0) {
				String digit = name.substring(parsed);
				if (digit.equals("log")) {
					sequence = 0;
				} else {
					// A suffix after the last dot other than log or an integer is skipped.
					try {
						sequence = Integer.parseInt(digit);
					} catch (NumberFormatException e) {
						continue;
					}
				}
				if (sequence > i) {
					i = sequence;
				}
			}
		}

		return i;
	}

	// set the log level
	public void setLevel(int l) {
		Log.i("Logging", "setLevel(" + l + ")");

		if (l == 0) {
			Log.i("Logging",
					"Log level is NONE .. nothing will be logged to file");
		}

		level = l;
	}

	// log a debug message to file and to logcat
	public void debug( String tag, String message ) {
		if (level > 0 && level <= 2) {
			writeLog("D", tag, message);
			Log.d(tag, message);
		}
	}

	// log a info message to file and to logcat
	public void info( String tag, String message ) {
		if (level > 0 && level <= 3) {
			writeLog("I", tag, message);
			Log.i(tag, message);
		}
	}

	// log an error message to file and to logcat
	public void error( String tag, String message ) {
		if (level > 0 && level <= 4) {
			writeLog("E", tag, message);
			Log.e(tag, message);
		}
	}

	// remove old logs if there are too many
	private void pruneOldLogs() {
		final File[] logFiles = logDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("wifi_debug.log");
			}
		});

		if (logFiles != null) {
			final List<File> logs = Arrays.asList(logFiles);

			// most recent first
			Collections.sort(logs, new FileOrderComparator(2, 1));

			final int numLogs = logs.size();

			// Keeps the three most recently modified files and deletes the rest.
			if (numLogs > 3) {
				for (final File log : logs.subList(3, numLogs))
					log.delete();
			}

			// remove files older than 2 days
			for (File log : logs) {
				if (!log.exists()) {
					continue; // just deleted
				}
				long now = System.currentTimeMillis();
				long age = now - log.lastModified();
				// 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, which is two days and fits in an int.
				if (age > 2 * 24 * 60 * 60 * 1000) {
					log.delete();
				}
			}
		}
	}

	// rotate the log
	private void rotateLog(int sequence) {
		final File newName = new File(logDirectory, "wifi_debug.log." + (sequence + 1));

		// rename the current log file with a new sequence number
		if (logFile != null && logFile.exists()) {
			logFile.renameTo(newName);
		}
	}

	private void writeLog( String level, String tag, String logMessage ) {
		writeLogEntry(level, tag, logMessage, null);
	}

	// writes a line to the current log
	private void writeLogEntry( String level, String tag, String logMessage, String exceptionMessage ) {
		if (logFile == null)
			return;

		// One line per entry: level letter, timestamp, tag, message, then exception text. Null
		// parts become empty.
		final String logLine = String.format(Locale.ENGLISH, "%s %s %s %s %s\n",
				level, WifiUtils.currentTimestamp(),
				tag, (logMessage == null ? "" : logMessage), (exceptionMessage != null ? exceptionMessage : "") );

		RandomAccessFile raf = null;
		
		try {
			// Opened and closed for each line. Seeking to the end appends, and mode rw creates the
			// file if it is missing.
			raf = new RandomAccessFile(logFile, "rw");
			raf.seek(raf.length());
			// writeBytes writes only the low eight bits of each char.
			raf.writeBytes(logLine);
		} catch (Exception e) {
			// Write failures go only to logcat; the caller never sees them.
			Log.e("Logging", "problem recording log line " + logLine + ": " + e.toString());
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
				Log.e("Logging", "problem closing file: " + e.toString());
			}
		}
	}
}
