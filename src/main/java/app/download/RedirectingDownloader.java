/*
 * Downloads a URL with GET, saves a 200 body to the request's file when one is given, and
 * remembers the Location of a 301 so downloadFollowingRedirect can retry once at the new address.
 * Failures during the exchange yield status 600 and delete the target file.
 */
package app.download;

import norretix.exception.NorretixException;
import norretix.model.Request;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class RedirectingDownloader implements Downloader {

    /**
     * Holds the Location header of the last 301 seen by this instance; every 301 overwrites it,
     * with null when the header is absent, and other codes leave it unchanged.
     */
    private String redirectLocation;

    /**
     * Reads the connection's body in 8 KB chunks into the request's file, replacing prior content,
     * closes both streams in finally and returns the byte count.
     */
    protected long copyStream(HttpURLConnection connection, Request request) throws IOException {
        byte[] data = new byte[8192];
        long size = 0;

        BufferedInputStream bfInput = new BufferedInputStream(connection.getInputStream(), 8192);
        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(request
                .getFile()));

        try {
            int count;
            while ((count = bfInput.read(data)) != -1) {
                size += count;
                output.write(data, 0, count);
            }
        } finally {
            bfInput.close();
            output.close();
        }

        return size;
    }

    @Override
    public int download(Request request) {
        String url = request.getUrl();
        File file = request.getFile();
        HttpURLConnection connection = null;
        int statusCode;

        try {
            connection = NetworkUtils.openConnectionWithHeaders(url, request);
            connection.setRequestMethod("GET");

            long before = System.currentTimeMillis();
            statusCode = NetworkUtils.getResponseCodeWithTimeout(connection);
            long after = System.currentTimeMillis();

            if (statusCode == 200) {
                AppLogger.info("NORRETIX", "DOWNLOAD code: " + statusCode + "; time: "
                        + (after - before) + "; url: " + url
                        + ((file != null) ? ("; file: " + file.getPath()) : ""));
            } else {
                AppLogger.warn("NORRETIX", "DOWNLOAD code: " + statusCode + "; time: "
                        + (after - before) + "; url: " + url
                        + ((file != null) ? ("; file: " + file.getPath()) : ""));
            }

            // A null file turns the call into a status check: the code is logged and returned, but
            // no body is read.
            if (statusCode == 200 && file != null) {
                long size = copyStream(connection, request);
                AppLogger.debug("NORRETIX", "DOWNLOAD size: " + size);
            }

            if (statusCode == HttpURLConnection.HTTP_MOVED_PERM) {
                redirectLocation = connection.getHeaderField("Location");
            }

        } catch (Exception e) {
            // The target file is deleted on any exception, including one thrown midway through the
            // copy.
            if (file != null) {
                file.delete();
                AppLogger.warn("NORRETIX", "DOWNLOAD error: " + url);
                AppLogger.warn("NORRETIX", "DOWNLOAD delete: " + file.getName());
            }
            new NorretixException(e);
            statusCode = 600;
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    new NorretixException(e);
                }
            }
        }

        return statusCode;
    }

    public int downloadFollowingRedirect(Request request, boolean follow) {
        int status = download(request);
        // Follows at most one redirect. A 301 always assigns redirectLocation in the same call, so
        // the value used here is fresh, and a 301 without Location is returned unchanged. Example:
        // a first GET returns 301 with Location set, so a second GET goes to that address, built
        // from only the location and the same file.
        if (status == HttpURLConnection.HTTP_MOVED_PERM && follow && redirectLocation != null) {
            status = download(new Request(redirectLocation, request.getFile()));
        }
        return status;
    }

}
