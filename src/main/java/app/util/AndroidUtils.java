/*
 * Static Android helpers: readable byte sizes, theme attribute lookup, a toast posted through a
 * Handler, and registering, sending and unregistering on the in-process LocalBroadcastManager.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

@SuppressLint("DefaultLocale")
public class AndroidUtils {

	/**
	 * Index exp-1 picks the unit letter, so exp 1 is K and exp 6 is E, which covers any positive
	 * long.
	 */
	private final static String units = "KMGTPE"; //kilo, mega, giga, tera, peta, exa

	public static String formatSize(long itemSize) {
		if (itemSize < 1024) return itemSize + " B";
		// exp is the largest power of 1024 not above the size. For example, 1536 gives exp 1 and
		// "1.5 KB", and 1048576 gives exp 2 and "1.0 MB".
		int exp = (int) (Math.log(itemSize) / Math.log(1024));
		return String.format(Locale.ENGLISH, "%.1f %sB", itemSize / Math.pow(1024, exp), units.charAt(exp - 1) + "");
	}

	/**
	 * use formatSize() if it is possible
	 */
	public static String formatSizeText(String itemSize) {
		// Kept when the text is null, not a number or beyond int range, because parseInt then
		// throws.
		String fileSize = "? bytes";
		try {
			fileSize = formatSize(Integer.parseInt(itemSize));
		} catch (Exception e) {
		}
		return fileSize;
	}

	public static int resolveThemeAttribute(Context context, int resId) {
		Resources.Theme theme = context.getTheme();
		TypedValue typedValue = new TypedValue();
		// resolveRefs is false, so a reference attribute leaves its resource id in data rather
		// than the final value; -1 means the attribute was not found.
		if (theme.resolveAttribute(resId, typedValue,false)) {
			return typedValue.data;
		}
		return -1;
	}

	public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	public static void sendLocalBroadcast(Context context, Intent intent) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void showToast(final Context context, Handler handler, final int messageId) {
		// Posting lets a background thread show a toast on the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, context.getString(messageId), Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}
}
