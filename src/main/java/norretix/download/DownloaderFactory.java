package norretix.download;

import android.content.Context;

import app.download.DecompressingDownloader;
import app.download.Downloader;
import app.download.IndeterminateDecompressingDownloader;
import app.util.NotificationHelper;

public class DownloaderFactory {

	/**
	 * JSON_PROGRESS_DOWNLOADER counts on the size the request carries; the other kinds count on
	 * the server's Content-Length and show an indeterminate bar without one. No downloader here
	 * hands the file to the system download manager, so that kind takes the same path.
	 */
	public static Downloader createDownloader(Context context, NotificationHelper notificationHelper, ArchiveDownloader type) {
		
		if (type == ArchiveDownloader.JSON_PROGRESS_DOWNLOADER) {
			return new DecompressingDownloader(context, notificationHelper);
		}
		return new IndeterminateDecompressingDownloader(context, notificationHelper);
	}
}
