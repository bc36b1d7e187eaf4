package app.download;

import norretix.model.Request;

/**
 * One blocking download per call; returns the HTTP status, or a local code (600 failure, 1006 no
 * space left for the file).
 */
public interface Downloader {

    int download(Request request);
}
