/*
 * Syncs one item's state file and score file, both derived in the constructor from the item's type
 * and key. Upload reads the local files and posts their XML to each source's save URL. Download
 * writes the server copies back over the local files. synchronize logs in, drains the shared
 * offline queue through SynchroManager and only then downloads, and storeSynchroItem queues this
 * item for a later run.
 */
package pl.garrevo.mlibro.sync;

import android.content.Context;

import norretix.image.ProgressDownloader;
import norretix.exception.NorretixException;
import norretix.upload.StringXmlUploader;
import norretix.model.Request;
import app.util.AppLogger;
import app.util.FileUtils;
import app.util.NotificationHelper;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.data.FileDataLoader;
import pl.garrevo.mlibro.model.ItemType;
import pl.garrevo.mlibro.model.ScoreReport;
import pl.garrevo.mlibro.model.StateXmlItem;
import pl.garrevo.mlibro.model.SyncItem;
import pl.garrevo.mlibro.endpoint.UploadableSource;
import pl.garrevo.mlibro.util.DownloadTaskFactory;

public class SynchroTask {

    private Context context;

    /**
     * State source of the item; its local file is what fetchMetaFile reads and saveMetaFile
     * writes.
     */
    private UploadableSource metaFile;
    private UploadableSource dataFile;

    private ItemType synchroType;
    private String itemId;

    public SynchroTask(Context context, SyncItem syncItem) {
        this.context = context;
        synchroType = syncItem.getType();
        itemId = syncItem.getKey();

        dataFile = synchroType.createScoreSource(itemId);
        metaFile = synchroType.createStateSource(itemId);
    }

    /**
     * Both uploads are attempted whatever the first one returns, as in
     * SynchroManager.sendSynchroItem.
     */
    private boolean uploadFiles() {
        Request request = DownloadTaskFactory.createTask(context, metaFile.getSaveUrl());
        Request request2 = DownloadTaskFactory.createTask(context, dataFile.getSaveUrl());
        request.setContent(fetchMetaFile().asXml());
        request2.setContent(fetchDataFile().asXml());
        int responseCode = new StringXmlUploader().upload(request);
        int responseCode2 = new StringXmlUploader().upload(request2);

        // both 200 and 400 count as handled
        boolean uploaded = responseCode == 200 || responseCode == 400;
        uploaded = uploaded && (responseCode2 == 200 || responseCode2 == 400);

        return uploaded;
    }

    private NotificationHelper createProgressDialog() {
        NotificationHelper progress = new NotificationHelper(context);
        androidx.core.app.NotificationCompat.Builder builder = progress.getBuilder();
        builder.setSmallIcon(android.R.drawable.ic_popup_sync);
        builder.setContentTitle(context.getString(R.string.synchronization));
        builder.setContentText(context.getString(R.string.updating_user_data));
        return progress;
    }

    public boolean synchronize() {
        // What waits in the offline queue is sent first; read back alone, the server's copy
        // would overwrite a result not yet sent.
        LoginHelper.autoLogin(context);
        SynchroManager.synchronize(context);
        return downloadFiles(false);
    }

    /**
     * Unlike uploads, only 200 counts here, and both downloads run even if the first fails.
     */
    public boolean downloadFiles(boolean doAutoLogin) {
        boolean downloaded = false;

        if (doAutoLogin)
            LoginHelper.autoLogin(context);

        Request request = DownloadTaskFactory.createTaskForFile(context, metaFile.getUrl(), metaFile.getFile());
        Request request2 = DownloadTaskFactory.createTaskForFile(context, dataFile.getUrl(), dataFile.getFile());
        int responseCode = ProgressDownloader.downloadChecked(context, request, false);
        int responseCode2 = ProgressDownloader.downloadChecked(context, request2, false);

        downloaded = responseCode == 200;
        downloaded = downloaded && (responseCode2 == 200);

        return downloaded;
    }

    /**
     * Builds the same request that downloadFiles sends for the score file, without running it.
     */
    public Request getDataRequest() {
        return DownloadTaskFactory.createTaskForFile(context, dataFile.getUrl(), dataFile.getFile());
    }

    public ScoreReport fetchDataFile() {
        FileDataLoader source = new FileDataLoader(context, dataFile);
        return (ScoreReport) source.loadIfAvailable(false);
    }

    public Request getMetaRequest() {
        return DownloadTaskFactory.createTaskForFile(context, metaFile.getUrl(), metaFile.getFile());
    }

    public StateXmlItem fetchMetaFile() {
        FileDataLoader source = new FileDataLoader(context, metaFile);
        return (StateXmlItem) source.loadIfAvailable(false);
    }

    /**
     * Writes the file that fetchDataFile and uploadFiles read. A write failure is wrapped in a
     * NorretixException and nothing is returned to the caller.
     */
    public void saveDataFile(ScoreReport report) {
        try {
            FileUtils.writeStringToFile(dataFile.getFile(), report.toXml());
            AppLogger.debug("MLIBRO", "SYNCHRO save: " + dataFile.getFile().getPath());
        } catch (Exception e) {
            new NorretixException(e);
        }
    }

    public void saveMetaFile(StateXmlItem metaItem) {
        try {
            FileUtils.writeStringToFile(metaFile.getFile(), metaItem.toXml());
            AppLogger.debug("MLIBRO", "SYNCHRO save: " + metaFile.getFile().getPath());
        } catch (Exception e) {
            new NorretixException(e);
        }
    }

    public void storeSynchroItem() {
        SynchroManager.storeSynchro(context, synchroType, itemId);
    }

    /**
     * The server copy is read back only when the upload succeeded, and the notification is
     * dismissed even if something throws.
     */
    public void uploadWithProgress() {
        LoginHelper.autoLogin(context);
        NotificationHelper progress = createProgressDialog();
        try {
            progress.show();
            if (uploadFiles()) {
                downloadFiles(false);
            }
        } finally {
            progress.dismiss();
        }
    }
}
