package pl.garrevo.mlibro.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import norretix.exception.NorretixException;
import norretix.image.ImageLoader;
import norretix.image.ProgressDownloader;
import norretix.model.Request;
import app.util.AppLogger;
import app.util.FileUtils;

import java.io.File;
import java.util.List;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.api.Attachment;

/**
 * List attachments with preview icons. On click open the cached file in an
 * external file viewer, or open its url and download it in the background.
 *
 */
public class ExternalResourceAdapter extends ArrayAdapter<Attachment> {

	private Context context;
	private LayoutInflater inflater;
	private int layoutResId;

	public ExternalResourceAdapter(Context context, int layoutResId, List<Attachment> assignments) {
		super(context, layoutResId, assignments);
		this.context = context;
		this.layoutResId = layoutResId;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
     * Open file or show message
     * Attachment doesn't have to be downloaded so we
     * have to check whether it is downloaded first
     * 
     * Downloading have to be done in background
     */
	private View.OnClickListener createClickListener(final Attachment att) {
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String url = att.getSourceUrl();
				final File destFile = att.getLocalFile();
				
				// file is cached locally so we open it
				if (att.isCached()) {
					// The authority must match the FileProvider declared for the app, or
					// getUriForFile throws.
					Uri uri = FileProvider.getUriForFile(context, "pl.garrevo.fileprovider", destFile);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						String extension = FileUtils.getFileExtension(destFile);
						String template = context.getString(R.string.file_viewer_message);
						String text = String.format(template, extension.toUpperCase());
						Toast.makeText(context, text, Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						new NorretixException(e);
					}
				} else {
					// open the url and download file in background
 					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(intent);
					(new Thread(new Runnable() {
						@Override
						public void run() {
							ProgressDownloader download = new ProgressDownloader(context, new Request(url, destFile));
							// The result code is only logged; the row is not refreshed after the
							// download finishes.
							int downloadCode = download.downloadQuietly();
							AppLogger.info("MLIBRO", "externalResource " + url + " downloaded: " + destFile.getName() + " code:" + downloadCode);
						}
					})).start();
				}
			}
		};
		return listener;
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(layoutResId, parent, false);
		}
		
		Attachment attachment = getItem(position);
		// preview icon
		ImageView iv1 = (ImageView) view.findViewById(R.id.externalResourceIcon);
		String iconName = attachment.getPreviewUrl();
		if (iconName != null && iconName.length() > 0) {
			Request rq = new Request(iconName, AppConfig.getImageFile(iconName));
    		ImageLoader.getInstance(context).load(rq, iv1);
		}
		// downloaded status
    	if (attachment.isCached()) {
    		ImageView iv2 = (ImageView) view.findViewById(R.id.externalResourceCheck);
    		iv2.setVisibility(View.VISIBLE);
    	} else {
    		view.findViewById(R.id.externalResourceCheck).setVisibility(View.GONE);
    	}
    	// file extension name
    	TextView types = (TextView) view.findViewById(R.id.externalResourceName);
    	types.setText(attachment.getExtension());
    	// on click open if cached or download
    	view.setOnClickListener(createClickListener(attachment));
    	return view;
	}

}
