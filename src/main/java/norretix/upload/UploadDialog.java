/*
 * Wraps Uploader.upload in a ProgressDialog showing the please_wait text, and returns the uploaded
 * file id or null. The upload runs on the calling thread between show and dismiss, and the cast
 * needs the context to be an Activity.
 */
package norretix.upload;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import pl.garrevo.mlibro.R;
import norretix.model.Request;
import pl.garrevo.lib.ui.ProgressDialog;

public class UploadDialog {

	private Context context;

	private String message;

	private ProgressDialog progressDialog;

	public UploadDialog(Context context) {
		
		this.context = context;
		this.message = context.getString(R.string.please_wait);
	}

	public String upload(Request request, Uri uri) {

		this.progressDialog = new ProgressDialog((Activity) context);

		this.progressDialog.setMessage(this.message);
		this.progressDialog.show();
		
		String fileId = new Uploader().upload(context, request, uri);
		
		this.progressDialog.dismiss();
		
		return fileId;
	}
}
