/*
 * Downloads one resource file per intent on the worker thread, using a request authorized with a
 * JWT and a JSON progress downloader. processResource brackets the download: it marks the item
 * pending in SyncTracker and broadcasts start, shows the notification, downloads, dismisses the
 * notification, then clears pending and broadcasts finished. Any result other than 200 becomes a
 * long toast posted to the main thread.
 */
package pl.garrevo.mlibro.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.download.Downloader;
import norretix.download.DownloaderFactory;
import norretix.download.ArchiveDownloader;
import norretix.model.Header;
import norretix.model.Request;
import app.util.AndroidUtils;
import app.util.AppLogger;
import app.util.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.Resource;
import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.sync.SyncTracker;
import pl.garrevo.mlibro.sync.UserPreferences;
import pl.garrevo.mlibro.util.DownloadTaskFactory;

public class ResourceIntentService extends IntentService {

    private Handler handler;

    public ResourceIntentService() {
        super("ResourceIntentService");
    }

    /**
     * Builds the request for the resource's URL and target file, attaches the auth header and
     * expected size, downloads, and returns the status.
     */
    private int downloadResource(NotificationHelper notify, Resource resource) {
        Request request = DownloadTaskFactory.createTaskForFile(
                this, resource.getResourceUrl(), resource.getFile());
        request.setHeaders(createAuthHeaders());
        // The expected size must convert through Integer.valueOf, otherwise this throws before any
        // download.
        request.setExpectedSize(Integer.valueOf(resource.getSize()));

        notify.updateText(getString(R.string.downloading_lesson));

        Downloader downloader = DownloaderFactory.createDownloader(this, notify, ArchiveDownloader.JSON_PROGRESS_DOWNLOADER);
        int result = downloader.download(request);

        // 403 maps to the device-limit message and 1006 to the no-space message. Any other code is
        // formatted into the generic error, for example 500 gives download_error with 500.
        if (result != 200) {
            String message;
            if (result == 403) {
                message = getString(R.string.device_limit);
            } else if (result == 1006) {
                message = getString(R.string.no_available_space);
            } else {
                message = String.format(getString(R.string.download_error), result);
            }
            showToast(message);
        }

        return result;
    }

    /**
     * autoLogin runs before the token is read, so the header uses whatever token is stored after
     * it. The header takes the form "Authorization: JWT <token>".
     */
    private List<Header> createAuthHeaders() {
        LoginHelper.autoLogin(this);
        String token = UserPreferences.getToken(this);

        List<Header> headers = new ArrayList<>(1);
        headers.add(new Header("Authorization", "JWT " + token));
        return headers;
    }

    /**
     * Paired with startDownload and keyed by the same item id; listeners match the start and
     * finished broadcasts by that id.
     */
    private void finishDownload(String itemId) {
        SyncTracker.removePendingLesson(itemId);
        AndroidUtils.sendLocalBroadcast(this,
                new Intent("mlibro.action.resource.downloadScoreAndState.finished")
                        .putExtra("mlibro.key.notify.item.id", itemId));
    }

    private void startDownload(String itemId) {
        SyncTracker.addPendingLesson(itemId);
        AndroidUtils.sendLocalBroadcast(this,
                new Intent("mlibro.action.resource.downloadScoreAndState.start")
                        .putExtra("mlibro.key.notify.item.id", itemId));
    }

    /**
     * Toasts must be shown on the main thread, so the message is posted through the handler made
     * in onCreate.
     */
    private void showToast(final String message) {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(ResourceIntentService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Processes resource: handles download.
     *
     * @param notify Notification helper.
     */
    public void processResource(NotificationHelper notify, Resource resource) {
        String itemId = resource.getId();
        startDownload(itemId);

        notify.show();
        // The status is not used here; the finish steps run whether the download succeeded or not.
        downloadResource(notify, resource);
        notify.dismiss();

        finishDownload(itemId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        AppLogger.debug("MLIBRO", "SERVICE ResourceIntentService created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug("MLIBRO", "SERVICE ResourceIntentService destroyed");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry a Resource under this key, because its id, title and download
        // fields are used below.
        Resource resource = (Resource) intent.getSerializableExtra("mlibro.key.resource.item");

        NotificationHelper notify = new NotificationHelper(this);
        notify.setTag(resource.getId());
        NotificationCompat.Builder builder = notify.getBuilder();
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setContentText(resource.getTitle());

        processResource(notify, resource);
    }
}
