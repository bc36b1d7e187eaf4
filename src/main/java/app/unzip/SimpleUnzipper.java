/*
 * Extracts an archive with no progress reporting, then deletes the source archive whether or not
 * extraction succeeded; returns true only on success.
 */
package app.unzip;

import norretix.exception.NorretixException;
import norretix.model.FilePair;
import app.util.AppLogger;

import java.io.File;

public class SimpleUnzipper {

    /**
     * The progress hook is empty because this class reports nothing.
     */
    private Unzipper unzipper = new Unzipper() {
        @Override
        protected void onProgress(int progress) {
            // do nothing
        }
    };

    /**
     * A failed delete is only logged, so a leftover archive does not change the result of unzip.
     */
    private void deleteFile(File source) {
        if (source.delete()) {
            AppLogger.debug("NORRETIX", "UNZIP delete_file: " + source.getName());
        } else {
            AppLogger.warn("NORRETIX", "UNZIP error_delete_file: " + source.getName());
        }
    }

    public boolean unzip(FilePair filePair) {
        File source = filePair.getSource();
        File target = filePair.getTarget();

        try {
            AppLogger.info("NORRETIX", "UNZIP file: '" + source.getName() + "' to folder '" + target.getPath() + "'");
            int totalFiles = unzipper.extract(source, target);
            AppLogger.debug("NORRETIX", "UNZIP total unpacked files: " + totalFiles);
            return true;
        } catch (Exception e) {
            new NorretixException(e);
            return false;
        } finally {
            deleteFile(source);
        }
    }
}
