/*
 * Performs HTTP GET or JSON POST requests and streams a 200 response body into the request's file.
 * Both paths open the connection through NetworkUtils, wait for the response code with its timeout
 * helper, and log the code, wait time, URL and file path. The body is copied only on 200. Any
 * exception during the exchange makes the result 600, a value outside the standard HTTP codes, and
 * the connection is disconnected in a finally block.
 */
package app.download;

import norretix.exception.NorretixException;
import norretix.model.Header;
import norretix.model.Request;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

public class HttpDownloader implements Downloader {

    /**
     * Copies in 8 KB chunks and returns the byte count; FileOutputStream replaces any existing
     * file content, and both streams are closed in finally even when a read or write fails, with
     * that exception still propagating.
     */
    private long copyStream(InputStream input, Request request) throws IOException {
        byte[] data = new byte[8192];
        long size = 0;

        BufferedInputStream bfInput = new BufferedInputStream(input, 8192);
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

    /**
     * A null body writes nothing; the text is encoded with the platform default charset, and a
     * null stream from the timeout helper skips the write.
     */
    private void writeBody(HttpURLConnection connection, String body) throws IOException {
        if (body != null) {
            byte[] bytes = body.getBytes();
            OutputStream os = NetworkUtils.getOutputStreamWithTimeout(connection);
            if (os != null) {
                os.write(bytes);
                os.close();
            }
        }
    }

    /**
     * setRequestProperty replaces any earlier value under the same name, so a header name repeated
     * in the list keeps only its last value.
     */
    private void applyHeaders(HttpURLConnection connection, List<Header> headers) {
        if (headers != null) {
            for (Header header : headers) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
        }
    }

    @Override
    public int download(Request request) {
        return downloadGet(request);
    }

    public int downloadGet(Request request) {
        int statusCode;

        HttpURLConnection connection = null;

        try {
            String url = request.getUrl();
            // The file must be non-null: both log branches call getPath even when no body is
            // written, and the resulting exception is reported as 600.
            File file = request.getFile();
            connection = NetworkUtils.openConnectionFor(request);
            connection.setRequestMethod("GET");
            applyHeaders(connection, request.getHeaders());

            // The timing covers only the wait for the response code, not the later body copy.
            long before = System.currentTimeMillis();
            statusCode = NetworkUtils.getResponseCodeWithTimeout(connection);
            long after = System.currentTimeMillis();

            if (statusCode == 200) {
                AppLogger.info("NORRETIX", "DOWNLOAD code: " + statusCode + "; time: "
                        + (after - before) + "; url: " + url + "; file: " + file.getPath());
            } else {
                AppLogger.warn("NORRETIX", "DOWNLOAD code: " + statusCode + "; time: "
                        + (after - before) + "; url: " + url + "; file: " + file.getPath());
            }

            if (statusCode == 200) {
                long size = copyStream(connection.getInputStream(), request);
                AppLogger.debug("NORRETIX", "DOWNLOAD size: " + size);
            }

        } catch (Exception e) {
            new NorretixException(e);
            // A failure during the copy also yields 600, even though the server answered 200.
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

    public int downloadPost(Request request) {
        int statusCode;

        HttpURLConnection connection = null;
        try {
            String url = request.getUrl();
            File file = request.getFile();
            String postData = request.getContent();

            connection = NetworkUtils.openConnectionFor(request);
            connection.setRequestMethod("POST");
            // POST always declares a JSON body and enables output so writeBody can open the
            // request stream.
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setDefaultUseCaches(false);

            // The body must be written before the response code is read, since reading the
            // response sends the request.
            writeBody(connection, postData);

            long before = System.currentTimeMillis();
            statusCode = NetworkUtils.getResponseCodeWithTimeout(connection);
            long after = System.currentTimeMillis();

            if (statusCode == 200) {
                AppLogger.info("NORRETIX", "DOWNLOAD code: " + statusCode + "; time: "
                        + (after - before) + "; url: " + url + "; file: " + file.getPath());
            } else {
                AppLogger.warn("NORRETIX", "DOWNLOAD code: " + statusCode + "; time: "
                        + (after - before) + "; url: " + url + "; file: " + file.getPath());
            }

            if (statusCode == 200) {
                long size = copyStream(connection.getInputStream(), request);
                AppLogger.debug("NORRETIX", "DOWNLOAD size: " + size);
            }

        } catch (Exception e) {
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

}
