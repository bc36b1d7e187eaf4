/*
 * Builds Volley string requests from the app's Request model and reports the outcome to an
 * optional DownloadCallback. buildRequestWithCallback wires two listeners: a success listener that
 * writes the body to the request's file and an error listener that logs. createVolleyRequest
 * subclasses StringRequest, so body, headers and response logging are all read from the same
 * Request object when Volley asks for them. Every request gets a ten-second timeout.
 */
package pl.garrevo.mlibro.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import norretix.exception.NorretixException;
import norretix.model.Source;
import norretix.model.Header;
import norretix.model.Request;
import app.util.AppLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestFactory {
    /**
     * Method 0 is Volley's GET. With no callback, the body is still written to the request's file,
     * but nobody is told whether the write worked.
     */
    public static StringRequest buildRequest(Request request) {
        return buildRequestWithCallback(request, 0, null);
    }

    /**
     * method is a Volley Request.Method code. The file is read once here, so changing the
     * request's file after this call does not change where the listener writes.
     */
    public static StringRequest buildRequestWithCallback(Request request, int method, final DownloadCallback callback) {
        final File file = request.getFile();

        return createVolleyRequest(request, method, request.getUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A null body stops here: nothing is written and the callback gets neither
                // onSuccess nor onError.
                if (response != null) {
                    // The file is overwritten, not appended; a request without a file writes
                    // nothing, and a failed write calls onError.
                    boolean written = file == null || writeFile(file, response);
                    if (callback != null) {
                        if (written) callback.onSuccess(); else callback.onError();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the error, Volley's measured network time and the URL, then hands control
                // to the callback.
                AppLogger.info("MLIBRO_VOLLEY", "ERROR: " + error.toString() + ": time: " + error.getNetworkTimeMs() + " | " + request.getUrl());
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * The anonymous subclass reads request lazily: content, credentials and headers are taken when
     * Volley calls getBody and getHeaders, not when the request is built.
     */
    private static StringRequest createVolleyRequest(final Request request, int method, String url, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        StringRequest volleyRequest = new StringRequest(method, url, responseListener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
                String url = request.getUrl();
                File file = request.getFile();
                String message = "code: " + networkResponse.statusCode + "; time: " + networkResponse.networkTimeMs + "; url: " + url +
                        (file != null ? "; file: " + file.getName() : "");

                // Only status 200 is logged at info level. Any other code, such as 204 or 304, is
                // logged as an error, yet parsing continues the same way.
                if (networkResponse.statusCode == 200) {
                    AppLogger.info("MLIBRO_VOLLEY", message);
                } else {
                    AppLogger.error("MLIBRO_VOLLEY", message);
                }
                return super.parseNetworkResponse(networkResponse);
            }

            @Override
            public byte[] getBody() {
                // Content is encoded in the device's default charset, and null content sends no
                // body.
                return (request.getContent() != null) ? request.getContent().getBytes(Charset.defaultCharset()) : null;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                // Volley's base implementation returns an empty map that cannot be written to, so
                // an empty result is replaced by a HashMap before the puts below.
                if (params.isEmpty()) {
                    params = new HashMap<String, String>();
                }

                Source credentials = request.getCredentials();
                if (credentials != null) {
                    // The credentials key is appended unchanged; no Base64 encoding happens here.
                    params.put("Authorization", "Basic " + credentials.getKey());
                }

                // Custom headers are put after Authorization. A header named Authorization in this
                // list therefore replaces the credential one, and a later duplicate name wins over
                // an earlier one.
                List<Header> headers = request.getHeaders();
                if (headers != null) {
                    for (Header header : headers) {
                        params.put(header.getName(), header.getValue());
                    }
                }

                return params;
            }
        };
        // Ten-second timeout, with Volley's default retry count and backoff multiplier.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return volleyRequest;
    }

    /**
     * Overwrites file with content and flushes it. It returns false on any IOException, so the
     * success listener calls onError instead of onSuccess.
     */
    private static boolean writeFile(File file, String content) {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
            writer.flush();
            return true;
        } catch (IOException e) {
            // The exception is wrapped in a NorretixException, and failure reaches the caller only
            // through the return value.
            new NorretixException(e);
            return false;
        }
    }
}
