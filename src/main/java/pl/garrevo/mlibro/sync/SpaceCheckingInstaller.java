/*
 * Installs one lesson much as LessonInstaller does, with four differences: an injected
 * ArchiveDownloader, a free-space check on the unpacked size before unzipping, one re-login retry
 * on 401, and reuse of an archive already on the device. install shows progress, runs
 * downloadAndInstall and dismisses progress. It always clears the pending mark and broadcasts
 * install.finished, whatever the outcome. Results appear as long toasts posted through the
 * handler.
 */
package pl.garrevo.mlibro.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;

import norretix.download.ArchiveDownloader;
import norretix.download.DownloaderFactory;
import norretix.exception.NorretixException;
import norretix.model.FilePair;
import norretix.model.Request;
import app.unzip.ProgressUnzipper;
import app.util.AndroidUtils;
import app.util.FileUtils;
import app.util.NotificationHelper;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.util.DownloadTaskFactory;

public class SpaceCheckingInstaller {

    private Context context;
    private Handler handler;
    private Lesson lesson;
    private NotificationHelper progress;
    private ArchiveDownloader downloader;

    /**
     * The downloader argument goes to DownloaderFactory on each download, the retry included.
     */
    public SpaceCheckingInstaller(Context context, Handler handler, Lesson lesson, NotificationHelper progress, ArchiveDownloader downloader) {
        this.context = context;
        this.handler = handler;
        this.lesson = lesson;
        this.progress = progress;
        this.downloader = downloader;
    }

    /**
     * Returns false on any failure, and that makes the install count as failed even after a good
     * unzip.
     */
    private boolean copyStartPage() {
        try {
            InputStream in = context.getResources().openRawResource(R.raw.start);
            FileOutputStream out = new FileOutputStream(lesson.getStartFile());
            FileUtils.copyStream(in, out);
            return true;
        } catch (Exception e) {
            new NorretixException(e);
            return false;
        }
    }

    private boolean copyTestPage() {
        try {
            InputStream in = context.getResources().openRawResource(R.raw.test);
            FileOutputStream out = new FileOutputStream(lesson.getTestFile());
            FileUtils.copyStream(in, out);
            return true;
        } catch (Exception e) {
            new NorretixException(e);
            return false;
        }
    }

    /**
     * When the unpacked size does not fit, the archive is deleted and a no-space toast is shown
     * before returning false; downloadAndInstall then adds the negative install toast.
     */
    private boolean unzipLesson() {
        if (AppConfig.checkSpace(lesson.getUnpackedSize())) {
            FilePair files = new FilePair(lesson.getZipFile(), lesson.getFolder());
            progress.updateText(context.getString(R.string.installing_lesson));
            ProgressUnzipper unzipper = new ProgressUnzipper(context, progress);
            unzipper.addExcludes("icplayer/");
            unzipper.addExcludes("javascript/");
            return unzipper.unzip(files);
        } else {
            FileUtils.deleteFile(lesson.getZipFile(), "UNZIP");
            showToast(context.getString(R.string.no_available_space));
            return false;
        }
    }

    /**
     * Unlike LessonInstaller, this shows no toast itself; downloadAndInstall turns the returned
     * code into a message.
     */
    private int downloadArchive() {
        Request task = DownloadTaskFactory.createTaskForFile(context, lesson.getDownloadUrl(), lesson.getZipFile());
        task.setVersion(lesson.getVersion());
        progress.updateText(context.getString(R.string.downloading_lesson));
        return DownloaderFactory.createDownloader(context, progress, downloader).download(task);
    }

    /**
     * Example traces: a local archive skips downloading and goes straight to unzip. A first 401
     * followed by 200 installs normally. Two 401s in a row show the download error with 401. 403
     * shows the device-limit text and 1006 the no-space text. No install toast follows any failed
     * download.
     */
    private boolean downloadAndInstall() {
        boolean isInstalled;
        int code;
        boolean isLocal = lesson.isDownloaded();
        if (isLocal) {
            // the archive is already on the device, no download needed
            code = 200;
            isInstalled = false;
        } else {
            code = downloadArchive();
            if (code == 401) {
                // not authorized: log in again and retry once
                LoginHelper.autoLogin(context);
                code = downloadArchive();
            }
            if (code == 200) {
                isInstalled = false;
            } else {
                isInstalled = false;
                String message;
                if (code == 403) {
                    message = context.getString(R.string.device_limit);
                } else if (code == 1006) {
                    message = context.getString(R.string.no_available_space);
                } else {
                    message = String.format(context.getString(R.string.download_error), code);
                }
                showToast(message);
            }
        }
        boolean isDownloaded = code == 200;
        if (isDownloaded) {
            isInstalled = unzipLesson();
            if (isInstalled) {
                // installed only with both pages in place
                isInstalled = copyStartPage() && copyTestPage();
            } else {
                // A failed unzip deletes the archive, which also runs after a failed space check
                // has already removed it; when unzipping succeeds but a page copy fails, the
                // archive is kept.
                lesson.getZipFile().delete();
            }
            String message;
            // the messages name the lesson (getTitle); its title slot holds the download URL
            if (isInstalled) {
                lesson.markInstalled(context);
                message = String.format(context.getString(R.string.lesson_installed_positive), lesson.getTitle());
            } else {
                message = String.format(context.getString(R.string.lesson_installed_negative), lesson.getTitle());
            }
            showToast(message);
        }
        return isInstalled;
    }

    private static void notifyInstallFinished(Context context, String lessonId) {
        SyncTracker.removePendingLesson(lessonId);
        Intent intent = new Intent("mlibro.action.lesson.install.finished")
                .putExtra("mlibro.key.notify.item.id", lessonId);
        AndroidUtils.sendLocalBroadcast(context, intent);
    }

    /**
     * Posting to the handler lets these toasts be raised while install runs on another thread.
     */
    private void showToast(final String message) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

        });
    }

    public void install() {
        progress.show();
        downloadAndInstall();
        progress.dismiss();
        notifyInstallFinished(context, lesson.getId());
    }

}
