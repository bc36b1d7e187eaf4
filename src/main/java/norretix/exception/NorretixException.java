/*
 * Unchecked exception that reports itself as soon as it is built: each constructor writes the
 * message, or the cause's toString, to both the Android log and AppLogger under the NORRETIX tag.
 * The forms taking a cause can also print the cause's stack trace. Other classes here build it
 * without throwing, just for this logging.
 */
package norretix.exception;

import android.util.Log;

import app.util.AppLogger;

/**
 * Every constructor logs, and passes the message and the cause on to the superclass.
 */
public class NorretixException extends RuntimeException {

	public NorretixException(String message) {
		super(message);
		Log.e("NORRETIX", "EXCEPTION: "+message);
		AppLogger.error("NORRETIX", "EXCEPTION: "+message);
	}

	public NorretixException(String message, Throwable throwable) {
		// The cause-only and message-plus-cause shortcuts pass true, so the stack trace is skipped
		// only through the explicit boolean forms.
		this(message, throwable, true);
	}

	public NorretixException(String message, Throwable throwable, boolean stackTrace) {
		super(message, throwable);
		Log.e("NORRETIX", "EXCEPTION: "+message);
		AppLogger.error("NORRETIX", "EXCEPTION: "+message);		
		if (stackTrace) throwable.printStackTrace();
	}

	public NorretixException(Throwable throwable) {
		this(throwable, true);
	}

	public NorretixException(Throwable throwable, boolean stackTrace) {
		super(throwable);
		Log.e("NORRETIX", "EXCEPTION: "+throwable.toString());
		AppLogger.error("NORRETIX", "EXCEPTION: "+throwable.toString());
		if (stackTrace) throwable.printStackTrace();
	}
}
