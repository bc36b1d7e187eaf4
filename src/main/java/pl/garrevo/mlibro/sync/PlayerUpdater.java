/*
 * Installs and updates a web player bundle in the app's data directory and records the installed
 * version under the preference key "player.version". Each update downloads an icplayer.zip into
 * the temp directory, unzips it into the data directory and then writes two bundled JavaScript
 * files into its javascript folder. The version is stored only when every step succeeds.
 * isUpdateAvailable fills the latestVersion field that updateFromLocal reuses, so calling it first
 * spares a second fetch.
 */
package pl.garrevo.mlibro.sync;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import norretix.exception.NorretixException;
import app.download.RedirectingDownloader;
import norretix.model.FilePair;
import norretix.model.Request;
import app.util.AppLogger;
import app.util.FileUtils;
import app.util.NotificationHelper;
import app.util.PreferenceStore;
import app.unzip.SimpleUnzipper;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.data.FileDataLoader;
import pl.garrevo.mlibro.model.TitledItem;
import pl.garrevo.mlibro.endpoint.PlayerSource;

public class PlayerUpdater {

    private Context context;

    /**
     * Set by fetchLatestVersion, and null when that fetch fails; updateFromLocal stores its title
     * as the installed version.
     */
    private TitledItem latestVersion;

    public PlayerUpdater(Context context) {
        this.context = context;
    }

    /**
     * Runs after unzipPlayer, so this copy replaces any file of the same name that came from the
     * archive; any failure is wrapped in a NorretixException and reported as false.
     */
    private boolean extractChooserScript() {
        try {
            int src = R.raw.semi_responsive_layout_chooser;
            File file = new File(getPlayerDirectory(), "javascript/semi-responsive-layout-chooser.js");
            FileUtils.copyStream(context.getResources().openRawResource(src), new FileOutputStream(file));
            return true;
        } catch (Exception e) {
            new NorretixException(e);
            return false;
        }
    }

    private boolean extractScreenUtils() {
        try {
            int src = R.raw.screen_utils;
            File file = new File(getPlayerDirectory(), "javascript/screen-utils.js");
            FileUtils.copyStream(context.getResources().openRawResource(src), new FileOutputStream(file));
            return true;
        } catch (Exception e) {
            new NorretixException(e);
            return false;
        }
    }

    /**
     * Only builds the notification with the given message as text and ticker; the caller must show
     * it and dismiss it.
     */
    private NotificationHelper createProgressDialog(int messageKey) {
        NotificationHelper progress = new NotificationHelper(context);
        androidx.core.app.NotificationCompat.Builder builder = progress.getBuilder();
        builder.setSmallIcon(android.R.drawable.ic_popup_sync);
        builder.setContentTitle(context.getString(R.string.synchronization));
        builder.setContentText(context.getString(messageKey));
        builder.setTicker(context.getString(messageKey));
        return progress;
    }

    private boolean unzipPlayer() {
        FilePair pair = new FilePair(getPlayerZipFile(), getPlayerDirectory());
        return new SimpleUnzipper().unzip(pair);
    }

    /**
     * Fetches the archive from the configured server's media path, not from a versioned URL; any
     * HTTP status other than 200 counts as failure.
     */
    private boolean copyMediaPlayer() {
        Request request = new Request(getMediaPlayerZipPath(), getPlayerZipFile());
        int responseCode = new RedirectingDownloader().download(request);
        return responseCode == 200;
    }

    private boolean downloadPlayerVersion(String version) {
        Request request = new Request(getPlayerUrl(version), getPlayerZipFile());
        int responseCode = new RedirectingDownloader().download(request);
        return responseCode == 200;
    }

    private File getPlayerDirectory() {
        return AppConfig.getDataDir();
    }

    /**
     * Both download paths write to this same temp file, so each update overwrites the archive left
     * by the last one.
     */
    private File getPlayerZipFile() {
        return new File(AppConfig.getTmpDir(), "icplayer.zip");
    }

    private String getMediaPlayerZipPath() {
        return AppConfig.getServerUrl() + "/media/icplayer.zip";
    }

    /**
     * A version v gives the base URL plus "/v/icplayer.zip"; the base comes from the system
     * property "mlibro.downloads" when it is set.
     */
    private String getPlayerUrl(String version) {
        return System.getProperty("mlibro.downloads", "https://downloads.example") + "/" + version + "/" + "icplayer.zip";
    }

    private void storeLatestVersion() {
        PreferenceStore.putString(context, "player.version", latestVersion.getTitle());
    }

    private void storeVersion(String version) {
        PreferenceStore.putString(context, "player.version", version);
    }

    /**
     * The && chain short-circuits, so a failed download skips unzipping and the scripts, and the
     * stored version is left unchanged.
     */
    private boolean updateFromLocal() {
        boolean success = false;
        // The version is fetched here when isUpdateAvailable has not done it, so it can be stored
        if (latestVersion == null) {
            fetchLatestVersion();
        }
        if (latestVersion != null && copyMediaPlayer() && unzipPlayer() && extractChooserScript() && extractScreenUtils()) {
            storeLatestVersion();
            success = true;
        }
        return success;
    }

    private boolean updateToVersion(String version) {
        boolean success = false;
        if (downloadPlayerVersion(version) && unzipPlayer() && extractChooserScript() && extractScreenUtils()) {
            storeVersion(version);
            success = true;
        }
        return success;
    }

    /**
     * Any status other than 200 clears latestVersion, so a failed check does not leave an older
     * title in place.
     */
    private void fetchLatestVersion() {
        PlayerSource source = new PlayerSource();
        FileDataLoader loader = new FileDataLoader(context, source);
        if (loader.getStatusCode() == 200) {
            latestVersion = (TitledItem) loader.load();
        } else {
            latestVersion = null;
        }
    }

    public String getCurrentVersion() {
        return PreferenceStore.getString(context, "player.version");
    }

    /**
     * Returns true when no version is stored, even if the server check failed. Otherwise it needs
     * a known latest title that differs: stored "a" and latest "b" gives true, while stored "a"
     * with a failed fetch gives false.
     */
    public boolean isUpdateAvailable() {
        fetchLatestVersion();
        String currentVersion = getCurrentVersion();
        String latest = latestVersion != null ? latestVersion.getTitle() : null;

        AppLogger.debug("MLIBRO", "PLAYER current_version: " + (currentVersion != null ? currentVersion : "unknown"));
        AppLogger.debug("MLIBRO", "PLAYER latest_version: " + (latest != null ? latest : "unknown"));

        return currentVersion == null || (latest != null && !currentVersion.equals(latest));
    }

    public boolean isPlayerInstalled() {
        return getCurrentVersion() != null;
    }

    /**
     * Posting to the handler creates the Toast on the handler's thread, so this may be called from
     * a background update thread.
     */
    public void showCurrentVersionToast(Context context, Handler mainHandler) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,
                        context.getString(R.string.player_current_version),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The notification is dismissed in finally, so it does not stay on screen when the update
     * throws; an exception leaves the result false.
     */
    public boolean updatePlayer(boolean addProgressBar) {
        boolean success = false;
        if (addProgressBar) {
            NotificationHelper progress = createProgressDialog(R.string.updating_player);
            try {
                progress.show();
                success = updateFromLocal();
            } catch (Exception e) {
                new NorretixException(e);
            } finally {
                progress.dismiss();
            }
        } else {
            try {
                success = updateFromLocal();
            } catch (Exception e) {
                new NorretixException(e);
            }
        }
        return success;
    }

    /**
     * Unlike updatePlayer, this downloads the given version's archive and stores that string as
     * the installed version.
     */
    public boolean updatePlayerToVersion(boolean addProgressBar, String version) {
        boolean success = false;
        if (addProgressBar) {
            NotificationHelper progress = createProgressDialog(R.string.updating_player);
            try {
                progress.show();
                success = updateToVersion(version);
            } catch (Exception e) {
                new NorretixException(e);
            } finally {
                progress.dismiss();
            }
        } else {
            try {
                success = updateToVersion(version);
            } catch (Exception e) {
                new NorretixException(e);
            }
        }
        return success;
    }
}
