/*
 * Downloads and installs one lesson per intent, handling intents one at a time on the
 * IntentService worker thread. onHandleIntent builds a notification tagged with the lesson id and
 * showing its title, picks a downloader, and hands everything to SpaceCheckingInstaller. The
 * Handler made in onCreate is bound to the main thread and is passed on to the installer.
 */
package pl.garrevo.mlibro.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import norretix.download.ArchiveDownloader;
import app.util.AppLogger;
import app.util.NotificationHelper;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.sync.SpaceCheckingInstaller;

public class LessonIntentService extends IntentService {

    private Handler handler;

    public LessonIntentService() {
        super("LessonIntentService");
    }

    /**
     * The download-manager downloader is used only when the config enables it and the device is
     * not on API 21. For example, config on at API 22 gives the download manager, config on at API
     * 21 gives the progress downloader, and config off always gives the progress downloader.
     */
    private ArchiveDownloader chooseDownloader() {
        return (AppConfig.useDownloadManager() && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP ?
                ArchiveDownloader.DOWNLOAD_MANAGER_DOWNLOADER :
                ArchiveDownloader.PROGRESS_DOWNLOADER);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        AppLogger.debug("MLIBRO", "SERVICE LessonIntentService created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug("MLIBRO", "SERVICE LessonIntentService destroyed");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry a Lesson under this key, because the notification tag and text
        // below read its id and title.
        Lesson lesson = (Lesson) intent.getSerializableExtra("mlibro.key.lesson.item");

        NotificationHelper notify = new NotificationHelper(this);
        notify.setTag(lesson.getId());
        NotificationCompat.Builder builder = notify.getBuilder();
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setContentText(lesson.getTitle());

        new SpaceCheckingInstaller(this, handler, lesson, notify, chooseDownloader()).install();
    }
}
