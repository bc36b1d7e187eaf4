/*
 * Unpacks one archive while reporting its progress to a notification and to local broadcasts keyed
 * by the notification's tag. The constructor wires an Unzipper whose progress hook updates the
 * notification bar and rebroadcasts the percentage. unzip sends a started broadcast, then
 * extracts. In every case it finishes by sending a finished broadcast and deleting the source
 * archive.
 */
package app.unzip;

import android.content.Context;
import android.content.Intent;

import norretix.exception.NorretixException;
import norretix.model.FilePair;
import app.util.AndroidUtils;
import app.util.AppLogger;
import app.util.FileUtils;
import app.util.NotificationHelper;

import java.io.File;

public class ProgressUnzipper {

    private Context context;
    private Unzipper unzipper;
    private String itemId;

    public ProgressUnzipper(final Context context, final NotificationHelper notificationHelper) {
        this.context = context;
        // The tag is read once here, so setTag on the helper must be called before construction; a
        // later change does not reach the broadcasts.
        itemId = notificationHelper.getTag();
        unzipper = new Unzipper() {
            // One intent is reused for every progress report; each report overwrites only its
            // progress extra.
            Intent progressIntent = new Intent("mlibro.action.decompress.progress").putExtra("mlibro.key.notify.item.id", itemId);

            @Override
            protected void onProgress(int progress) {
                notificationHelper.setProgress(100, progress, false);
                progressIntent.putExtra("progress", progress);
                AndroidUtils.sendLocalBroadcast(context, progressIntent);
            }
        };
    }

    public void addExcludes(String... prefixes) {
        unzipper.addExcludes(prefixes);
    }

    /**
     * Returns true only when extraction completes and false on any exception; the finally block
     * runs either way, so the source archive is deleted after a failure too.
     */
    public boolean unzip(FilePair filePair) {
        File source = filePair.getSource();
        File target = filePair.getTarget();
        try {
            AndroidUtils.sendLocalBroadcast(context, new Intent("mlibro.action.decompress.started").putExtra("mlibro.key.notify.item.id", itemId));
            AppLogger.info("NORRETIX", "UNZIP file: '" + source.getName() + "' to folder '" + target.getPath() + "'");
            int totalFiles = unzipper.extract(source, target);
            AppLogger.debug("NORRETIX", "UNZIP total unpacked files: " + totalFiles);
            return true;
        } catch (Exception e) {
            new NorretixException(e);
            return false;
        } finally {
            AndroidUtils.sendLocalBroadcast(context, new Intent("mlibro.action.decompress.finished").putExtra("mlibro.key.notify.item.id", itemId));
            FileUtils.deleteFile(source, "UNZIP");
        }
    }
}
