/*
 * Wraps a ProgressTracker download in decompress started and finished local broadcasts, each
 * tagged with the notification's tag as item id, and routes every progress update to both the
 * notification and a progress broadcast.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import norretix.model.Request;
import app.util.AndroidUtils;
import app.util.NotificationHelper;

public class DecompressingDownloader implements Downloader {

    protected Context context;
    protected String itemId;
    protected ProgressTracker progressTracker;

    public DecompressingDownloader(Context context, final NotificationHelper notificationHelper) {
        this.context = context;
        // Assigned before the tracker is built, because the tracker's intent field initializer
        // reads itemId at construction and would otherwise store null.
        itemId = notificationHelper.getTag();

        progressTracker  = new ProgressTracker() {
            // One intent per tracker, reused by every update, so the progress extra is overwritten
            // on each call; the notification maximum is fixed at 100.
            Intent intent = new Intent("mlibro.action.download.progress")
                    .putExtra("mlibro.key.notify.item.id", itemId);
            @Override
            protected void onProgress(int progress, boolean indeterminate) {
                notificationHelper.setProgress(100, progress, indeterminate);
                intent.putExtra("progress", progress);
                AndroidUtils.sendLocalBroadcast(context, intent);
            }
        };
    }

    @Override
    public int download(Request request) {
        AndroidUtils.sendLocalBroadcast(context, new Intent("mlibro.action.decompress.started")
                .putExtra("mlibro.key.notify.item.id", itemId));

        int statusCode = progressTracker.download(request);

        AndroidUtils.sendLocalBroadcast(context, new Intent("mlibro.action.decompress.finished")
                .putExtra("mlibro.key.notify.item.id", itemId));
        return statusCode;
    }
}
