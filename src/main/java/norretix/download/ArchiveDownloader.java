package norretix.download;

/**
 * The kinds of archive download DownloaderFactory can build.
 */
public enum ArchiveDownloader {

	/** Lesson archives when the system download manager is chosen. */
	DOWNLOAD_MANAGER_DOWNLOADER,

	/** Lesson archives, counted on the Content-Length the server sends. */
	PROGRESS_DOWNLOADER,

	/** Files whose size comes with their JSON listing and is carried by the request. */
	JSON_PROGRESS_DOWNLOADER
}
