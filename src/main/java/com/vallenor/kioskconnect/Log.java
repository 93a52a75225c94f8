package com.vallenor.kioskconnect;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Logging of the Wi-Fi server: hands every line on to android.util.Log and, while the file logger
 * is open, appends it to a log file on external storage too.
 */
class Log
{
	/**
	 * Both stay false until initLogEnabled runs.
	 */
	static boolean logEnabled = false;
	static boolean fileLogEnabled = false;

	private static final String LOG_TAG = "KioskWifiServer";
	private static final String LOG_FILE_NAME = "KioskWifiServer.log";

	private static PrintWriter fileLogger = null;

	/**
	 * Logging is enabled when the tag is loggable at DEBUG, the file log when it is loggable at
	 * VERBOSE.
	 */
	static void initLogEnabled()
	{
		// isLoggable depends on the log level set for this tag on the device, so these flags can
		// be switched without a rebuild.
		logEnabled = android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG);
		fileLogEnabled = android.util.Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE);
	}

	static synchronized void openFileLogger()
	{
		// Closes any earlier writer first, so opening twice never leaves two writers on the same
		// file.
		closeFileLogger();
		try
		{
			File logFile = new File(Environment.getExternalStorageDirectory(), LOG_FILE_NAME);
			// Append mode keeps the lines of earlier sessions. Autoflush makes each println reach
			// the file at once.
			fileLogger = new PrintWriter(new FileWriter(logFile, true), true);
		}
		catch (IOException e)
		{
			// On failure fileLogger stays null, and lines then go to logcat only.
			android.util.Log.e(LOG_TAG, "Unable to open log file", e);
		}
	}

	static synchronized void closeFileLogger()
	{
		if (fileLogger != null)
		{
			fileLogger.close();
			fileLogger = null;
		}
	}

	/**
	 * Synchronized with open and close, so a line is never written to a writer that is being
	 * closed.
	 */
	private static synchronized void toFile(String level, String tag, String msg, Throwable tr)
	{
		if (fileLogger != null)
		{
			fileLogger.println(new Date() + " " + level + "/" + tag + ": " + msg);
			if (tr != null)
			{
				tr.printStackTrace(fileLogger);
			}
		}
	}

	static void d(String tag, String msg)
	{
		android.util.Log.d(tag, msg);
		toFile("D", tag, msg, null);
	}

	static void i(String tag, String msg)
	{
		android.util.Log.i(tag, msg);
		toFile("I", tag, msg, null);
	}

	static void w(String tag, String msg)
	{
		android.util.Log.w(tag, msg);
		toFile("W", tag, msg, null);
	}

	static void w(String tag, String msg, Throwable tr)
	{
		android.util.Log.w(tag, msg, tr);
		toFile("W", tag, msg, tr);
	}

	static void e(String tag, String msg)
	{
		android.util.Log.e(tag, msg);
		toFile("E", tag, msg, null);
	}

	static void e(String tag, String msg, Throwable tr)
	{
		android.util.Log.e(tag, msg, tr);
		toFile("E", tag, msg, tr);
	}
}
