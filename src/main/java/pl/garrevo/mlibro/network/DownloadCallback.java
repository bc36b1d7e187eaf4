package pl.garrevo.mlibro.network;

/**
 * Outcome of a download started through RequestFactory.buildRequestWithCallback.
 */
public interface DownloadCallback {
    /**
     * Called only after the body has been handed to the file writer.
     */
    void onSuccess();
    void onError();
}
