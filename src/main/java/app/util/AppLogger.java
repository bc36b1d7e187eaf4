/*
 * Logs to logcat and keeps a static in-memory transcript that can be written to a file and
 * uploaded. Debug and info reach logcat and the buffer only while enabled. Warn and error are
 * always buffered but reach logcat only while enabled. sendLogs checks the network; uploadLogs
 * then writes the buffer to the file on the calling thread, uploads it in the background and
 * toasts the outcome.
 */
package app.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import norretix.model.Request;
import norretix.upload.FileXmlUploader;

import java.io.File;

public class AppLogger {

	private static boolean enabled = false;
	/**
	 * Grows for the life of the process; nothing in this class clears it.
	 */
	private static final StringBuilder logBuffer = new StringBuilder();

	public static void debug(String tag, String message) {
		if (enabled) {
			SystemClock.sleep(1);
			Log.d(tag, message);
			logBuffer.append("debug: ").append(tag).append(": ").append(message).append("\r\n");
		}
	}

	public static void error(String tag, String message) {
		if (enabled) {
			SystemClock.sleep(1);
			Log.e(tag, message);
		}
		logBuffer.append("error: ").append(tag).append(": ").append(message).append("\r\n");
	}

	public static void info(String tag, String message) {
		if (enabled) {
			SystemClock.sleep(1);
			Log.i(tag, message);
			logBuffer.append(" info: ").append(tag).append(": ").append(message).append("\r\n");
		}
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void sendLogs(Context context, File logFile) {

		if (!NetworkUtils.isNetworkAvailableOnUiThread(context, true)) return;

		if (logFile.exists()) logFile.delete();
		// The base address can be overridden with the mlibro.logs system property, and the upload
		// path is appended to it.
		Request request = new Request(System.getProperty("mlibro.logs", "http://logs.example") + "/rest_upload.php",logFile);
		uploadLogs(context, request);
	}

	private static void uploadLogs(final Context context, final Request request) {

		new AsyncTask<Request, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				// Runs before doInBackground, so the file is written before the upload reads it.
				writeLogFile(request.getFile());
			}

			@Override
			protected Boolean doInBackground(Request... requests) {
				// The upload counts as a success only when the uploader returns 200.
				return new FileXmlUploader().upload(requests[0]) == 200;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Toast.makeText(context, result ? "Sending logs completed" : "Problems with sending logs", Toast.LENGTH_SHORT).show();
			}
		}.execute(request);
	}

	public static void setDebuggable(String tag, boolean debuggable) {
		enabled = debuggable;
		// This message goes straight to logcat without the enabled check, so the new state is
		// always shown.
		Log.i(tag, "debuggable: " + isEnabled());
	}

	public static void warn(String tag, String message) {
		if (enabled) {
			SystemClock.sleep(1);
			Log.w(tag, message);
		}
		logBuffer.append(" warn: ").append(tag).append(": ").append(message).append("\r\n");
	}

	private static void writeLogFile(File logFile) {
		// The header names the levels actually collected, because debug and info are buffered only
		// while enabled. It is written both before and after the buffer.
		String headLog = "===== APP LOGS " + (AppLogger.isEnabled() ? "DEBUG, INFO, WARN, ERROR" : "WARN, ERROR") + " =====\r\n";
		FileUtils.writeStringToFile(logFile, headLog + AppLogger.logBuffer + headLog);
	}
}
