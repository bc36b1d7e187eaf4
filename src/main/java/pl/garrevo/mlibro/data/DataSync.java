package pl.garrevo.mlibro.data;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;

import norretix.exception.NorretixException;
import norretix.model.Header;
import app.util.AppLogger;
import app.util.NetworkUtils;
import pl.garrevo.mlibro.api.ApiModel;
import pl.garrevo.mlibro.request.Request;

/**
 * Sends one API request and caches the reply in the request's file; loadData reads that cache
 * back through the request. A request with a body goes out as a JSON POST, one without as a GET.
 * Statuses outside HTTP are those of NetworkUtils: 599 timed out, 600 interrupted or failed
 * locally, 601 no output stream for the body, 502 request failed.
 */
public class DataSync {
    private Context context;
    private Request request;

    public DataSync(Context context, Request request) {
        this.context = context;
        this.request = request;
    }

    /**
     * Parses the cached reply; null when the cached JSON cannot be read.
     */
    public ApiModel loadData() {
        try {
            return request.load();
        } catch (JSONException e) {
            new NorretixException(e);
            return null;
        }
    }

    public int fetch() {
        return send(request, request.getFile());
    }

    public int submit() {
        return send(request, request.getFile());
    }

    /**
     * Sends url, headers and body; a 200 reply is written to target when target is not null.
     */
    static int send(Request request, File target) {
        int status;
        HttpURLConnection conn = null;
        String url = request.getUrl();
        String body = request.getBody();
        try {
            conn = NetworkUtils.openConnection(url);
            conn.setRequestMethod(body != null ? "POST" : "GET");
            List<Header> headers = request.getHeaders();
            if (headers != null) {
                for (Header header : headers) {
                    conn.setRequestProperty(header.getName(), header.getValue());
                }
            }

            status = 601;
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                OutputStream os = NetworkUtils.getOutputStreamWithTimeout(conn);
                if (os != null) {
                    os.write(body.getBytes("UTF-8"));
                    os.close();
                    status = NetworkUtils.getResponseCodeWithTimeout(conn);
                }
            } else {
                status = NetworkUtils.getResponseCodeWithTimeout(conn);
            }

            if (status == 200) {
                AppLogger.debug("MLIBRO", "DATA code: " + status + "; url: " + url);
                if (target != null) {
                    copyStream(conn.getInputStream(), target);
                }
            } else {
                AppLogger.warn("MLIBRO", "DATA code: " + status + "; url: " + url);
            }
        } catch (Exception e) {
            new NorretixException(e);
            status = 600;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return status;
    }

    private static void copyStream(InputStream input, File file) throws IOException {
        byte[] buffer = new byte[8192];
        InputStream in = new BufferedInputStream(input, 8192);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
