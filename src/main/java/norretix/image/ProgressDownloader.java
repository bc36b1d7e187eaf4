/*
 * Downloads the file named by a Request and returns the HTTP status, or 0 when a network check
 * finds the device offline. download and downloadWithMessage show a DownloadWithDialog, by default
 * with the please_wait text. downloadQuietly and the static downloadChecked use
 * RedirectingDownloader without a dialog. getCachedFile returns the request's file if present,
 * downloading it first with the dialog when load is true.
 */
package norretix.image;

import android.content.Context;

import pl.garrevo.mlibro.R;
import app.download.DownloadWithDialog;
import app.download.RedirectingDownloader;
import app.util.NetworkUtils;
import norretix.model.Request;

import java.io.File;

public class ProgressDownloader {

	protected Context context;
	
	private String message;

	private Request request;

	public ProgressDownloader(Context context, Request request) {
		
		this.context = context;
		this.request = request;
		
		this.message = context.getString(R.string.please_wait);
	}

	/**
	 * With checkNetwork false the network is not checked; 0 means offline was detected.
	 */
	public static int downloadChecked(Context context, Request request, boolean checkNetwork)
	{
		boolean networkAvailable = true;
		
		if (checkNetwork)
		{
			networkAvailable = NetworkUtils.isOnlineWithPingOnUiThread(context, false);
		}
		
		if (networkAvailable)
		{
			return new RedirectingDownloader().download(request);
		}
		return 0;
	}
	
	public int download() {

		return downloadWithMessage(this.message);
	}

	public int downloadWithMessage(String message) {


		if (NetworkUtils.isOnlineWithPingOnUiThread(context, false)) {
			
			DownloadWithDialog downloader = new DownloadWithDialog(context);
			downloader.setMessage(message);
			
			return downloader.download(request);
		}
		
		return 0;
	}
	
	public File getCachedFile(boolean load)
	{
		File file = request.getFile();
		
		if (file.exists())
		{
			return file;
		}
		else if (load)
		{
			// Only a 200 result returns the file; any other code, including 0 for offline, gives
			// null.
			if (download() == 200)
			{
				return file;
			}
		}
		return null;
	}

	public int downloadQuietly() {
		
		if (NetworkUtils.isOnlineWithPingOnUiThread(context, false)) {
			
			return new RedirectingDownloader().download(request);
		}

		return 0; 
	}
}
