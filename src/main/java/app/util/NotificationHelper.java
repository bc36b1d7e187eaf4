/*
 * Owns one notification and re-posts it after each change. The constructor builds a compat builder
 * on a low-importance channel, registering the channel on Android O and later. The notification id
 * comes from this object's hash code, so each helper posts its own notification. The tag is data
 * read by ProgressUnzipper and is not passed to notify.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationHelper {

	private Context context;
	private androidx.core.app.NotificationCompat.Builder builder;
	private NotificationManager manager;
	private int notificationId;
	private String tag;

	public NotificationHelper(Context context) {
		this.context = context;
		builder = createBuilder();
		manager = createManager();
		notificationId = this.hashCode();
	}

	private androidx.core.app.NotificationCompat.Builder createBuilder() {
		return new androidx.core.app.NotificationCompat.Builder(context, "mlibro_channel");
	}

	private NotificationManager createManager() {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist only from O onward. The id must match the one given to the builder,
			// or the notifications will not appear on those versions.
			NotificationChannel notificationChannel = new NotificationChannel("mlibro_channel", "Synchronizations", NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		return notificationManager;
	}

	public static void cancelAllNotifications(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public String getTag() {
		return tag;
	}

	public androidx.core.app.NotificationCompat.Builder getBuilder() {
		return builder;
	}

	public void updateTitle(String title) {
		// Sets the body text line, not the title.
		builder.setContentText(title);
		manager.notify(notificationId, builder.build());
	}

	public void updateText(String text) {
		// Sets the title line.
		builder.setContentTitle(text);
		manager.notify(notificationId, builder.build());
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Takes the same arguments as the builder's setProgress; ProgressUnzipper passes max 100 and
	 * the current percentage.
	 */
	public void setProgress(int max, int progress, boolean indeterminate) {
		builder.setProgress(max, progress, indeterminate);
		manager.notify(notificationId, builder.build());
	}

	public void show() {
		manager.notify(notificationId, builder.build());
	}

	/**
	 * Cancelling by this id removes only this helper's notification, unlike
	 * cancelAllNotifications.
	 */
	public void dismiss() {
		manager.cancel(notificationId);
	}

}
