/*
 * Stand-in for pl.garrevo.lib.ui.ProgressDialog from the garrevo UI library (can't be had): a
 * spinning "please wait" dialog over an Activity. Callers show it from worker threads while they
 * block (DownloadWithDialog, UploadDialog, FolderCleaner), so every call goes to the Activity's UI
 * thread; the calls keep their order there.
 */
package pl.garrevo.lib.ui;

import android.app.Activity;

public class ProgressDialog {

	private final Activity activity;
	private android.app.ProgressDialog dialog;
	private String message;

	public ProgressDialog(Activity activity) {
		this.activity = activity;
	}

	public void setMessage(final String message) {
		this.message = message;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (dialog != null) dialog.setMessage(message);
			}
		});
	}

	public void show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				dialog = new android.app.ProgressDialog(activity);
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.setMessage(message);
				dialog.show();
			}
		});
	}

	public void dismiss() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (dialog != null && dialog.isShowing()) dialog.dismiss();
				dialog = null;
			}
		});
	}
}
