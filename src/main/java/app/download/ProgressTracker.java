package app.download;

import norretix.model.Request;
import app.util.AppLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A RedirectingDownloader that reports the progress of writing a 200 body on a 0 to 100 scale
 * through onProgress. The total is the request's expected size (the size listed with the
 * resource), else the Content-Length; with neither, progress is indeterminate. A
 * total larger than the free space writes nothing and gives 1006.
 */
public abstract class ProgressTracker extends RedirectingDownloader {

    private boolean noSpace;

    protected abstract void onProgress(int progress, boolean indeterminate);

    protected long getTotalSize(Request request, HttpURLConnection connection) {
        return request.getExpectedSize() > 0 ? request.getExpectedSize() : connection.getContentLengthLong();
    }

    @Override
    protected long copyStream(HttpURLConnection connection, Request request) throws IOException {
        long total = getTotalSize(request, connection);
        AppLogger.debug("NORRETIX", "DOWNLOAD version: " + request.getVersion() + "; total: " + total);
        if (total > 0 && request.getFile().getAbsoluteFile().getParentFile().getUsableSpace() < total) {
            AppLogger.warn("NORRETIX", "DOWNLOAD no_space: " + request.getFile().getPath());
            noSpace = true;
            return 0;
        }

        byte[] data = new byte[8192];
        long size = 0;
        int progress = 0;
        boolean indeterminate = total <= 0;

        BufferedInputStream bfInput = new BufferedInputStream(connection.getInputStream(), 8192);
        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(request
                .getFile()));

        try {
            onProgress(progress, indeterminate);
            int count;
            while ((count = bfInput.read(data)) != -1) {
                size += count;
                output.write(data, 0, count);
                // Only a changed percentage is reported, so a large file sends at most 100 updates.
                if (!indeterminate && (int) Math.min(100, size * 100 / total) != progress) {
                    progress = (int) Math.min(100, size * 100 / total);
                    onProgress(progress, false);
                }
            }
        } finally {
            bfInput.close();
            output.close();
        }

        return size;
    }

    @Override
    public int download(Request request) {
        noSpace = false;
        int statusCode = super.download(request);
        return noSpace ? 1006 : statusCode;
    }

}
