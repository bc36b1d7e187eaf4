/*
 * Runs one or more requests in order through a single RedirectingDownloader while a progress
 * dialog with a settable message is shown, and returns their status codes in request order.
 */
package app.download;

import android.app.Activity;
import android.content.Context;

import pl.garrevo.mlibro.R;
import norretix.model.Request;
import pl.garrevo.lib.ui.ProgressDialog;

public class DownloadWithDialog {

    private Context context;
    private ProgressDialog dialog;
    private String message;

    public DownloadWithDialog(Context context) {
        this.context = context;
        this.message = context.getString(R.string.please_wait);
    }

    public int download(Request request) {
        return downloadAll(request)[0];
    }

    public int[] downloadAll(Request... request) {
        // The context must be an Activity, or this cast throws; the message is read here when each
        // dialog is built, so setMessage only affects later calls.
        dialog = new ProgressDialog((Activity) context);
        dialog.setMessage(message);
        dialog.show();

        final int[] statusCodes = new int[request.length];
        final RedirectingDownloader downloader = new RedirectingDownloader();

        for (int i = 0; i < statusCodes.length; i++) {
            statusCodes[i] = downloader.download(request[i]);
        }

        dialog.dismiss();

        return statusCodes;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
