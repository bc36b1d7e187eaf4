package pl.garrevo.mlibro.network;

/**
 * Outcome of a download started through RequestFactory.buildRequestWithCallback.
 */
public interface DownloadCallback {
    /**
     * Called once the body has been written to the request's file, when it has one.
     */
    void onSuccess();
    void onError();
}
