/*
 * Same started and finished broadcast wrapper as the determinate downloader, but it drives an
 * IndeterminateTracker and adds the indeterminate flag to every progress broadcast, so receivers
 * see the same flag the notification gets.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import norretix.model.Request;
import app.util.AndroidUtils;
import app.util.NotificationHelper;

public class IndeterminateDecompressingDownloader implements Downloader {

    protected Context context;
    protected String itemId;
    protected IndeterminateTracker progressTracker;

    public IndeterminateDecompressingDownloader(Context context, final NotificationHelper notificationHelper) {
        this.context = context;
        // Set before the tracker is created, because the tracker's intent field copies itemId when
        // it is initialised.
        itemId = notificationHelper.getTag();

        progressTracker  = new IndeterminateTracker() {
            Intent intent = new Intent("mlibro.action.download.progress")
                    .putExtra("mlibro.key.notify.item.id", itemId);
            @Override
            protected void onProgress(int progress, boolean indeterminate) {
                // Progress is reported against a fixed maximum of 100; both extras on the shared
                // intent are overwritten on each call, so every broadcast carries only the latest
                // values.
                notificationHelper.setProgress(100, progress, indeterminate);
                intent.putExtra("progress", progress);
                intent.putExtra("indeterminate", indeterminate);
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
