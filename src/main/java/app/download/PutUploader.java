/*
 * Sends a request's content as a JSON body with HTTP PUT and returns the response status, reading
 * and logging the response text only on 200. Any exception during the exchange becomes status 600,
 * and the connection is disconnected in a finally block.
 */
package app.download;

import norretix.exception.NorretixException;
import norretix.model.Header;
import norretix.model.Request;
import app.util.AppLogger;
import app.util.FileUtils;
import app.util.NetworkUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

public class PutUploader {

    /**
     * A null body writes nothing; the text uses the platform default charset, and a null stream
     * from the timeout helper skips the write.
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

    private void applyHeaders(HttpURLConnection connection, List<Header> headers) {
        if (headers != null) {
            for (Header header : headers) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
        }
    }

    public int put(Request request) {
        int statusCode = 0;

        HttpURLConnection connection = null;
        try {
            String url = request.getUrl();
            String content = request.getContent();
            List<Header> headers = request.getHeaders();

            connection = NetworkUtils.openConnectionFor(request);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", "application/json");
            // Headers are applied after the JSON Content-Type, so a Content-Type header in the
            // request replaces it.
            applyHeaders(connection, headers);
            connection.setDefaultUseCaches(false);

            writeBody(connection, content);

            // Reading the response code sends the request, so the body has to be written before
            // this call.
            statusCode = NetworkUtils.getResponseCodeWithTimeout(connection);
            
            if (statusCode == 200) {
                AppLogger.info("NORRETIX", "PUT code: " + statusCode + "; url: " + url);
            } else {
                AppLogger.warn("NORRETIX", "PUT code: " + statusCode + "; url: " + url);
            }

            if (statusCode == 200) {
                String response = FileUtils.readStream(connection.getInputStream(), 512);
                AppLogger.debug("NORRETIX", "PUT response: " + response);
                System.out.println("PUT response: " + response);
            }

            // The finally block disconnects again, and any exception that second call throws is
            // caught there.
            connection.disconnect();
        } catch (Exception e) {
            new NorretixException(e);
            // 600 is outside the standard HTTP codes, so it marks a local failure, not a server
            // reply.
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
