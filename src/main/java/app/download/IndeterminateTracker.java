package app.download;

import norretix.model.Request;

import java.net.HttpURLConnection;

/**
 * A ProgressTracker that counts only on the Content-Length the server sends; without one the
 * progress is reported as indeterminate.
 */
public abstract class IndeterminateTracker extends ProgressTracker {

    @Override
    protected long getTotalSize(Request request, HttpURLConnection connection) {
        return connection.getContentLengthLong();
    }
}
