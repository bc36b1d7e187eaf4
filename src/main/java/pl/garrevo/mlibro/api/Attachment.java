/*
 * Describes a server-hosted attachment through server-relative paths and derives a preview URL, a
 * source URL and a local file in the download folder from them. isCached only checks whether that
 * derived file exists, so changing the naming in getLocalFile changes what counts as cached. The
 * type argument is not stored.
 */
package pl.garrevo.mlibro.api;

import java.io.File;

import android.net.Uri;

import pl.garrevo.mlibro.AppConfig;

public class Attachment {

    private String path;
    private String iconPath;
    private String extension;

    public Attachment(String type, String extension, String iconPath, String path) {
        this.extension = extension;
        this.iconPath = iconPath;
        this.path = path;
    }

    /**
     * The icon path is appended directly to the server URL, with no separator added.
     */
    public String getPreviewUrl() {
        return new StringBuilder().append(AppConfig.getServerUrl()).append(iconPath).toString();
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Example: a source URL ending in /files/abc with extension PDF gives a file named abc_pdf;
     * with no last segment the file is named pdf. The extension must be non-null.
     */
    public File getLocalFile() {
        String source = getSourceUrl();
        Uri uri = Uri.parse(source);
        String name = uri.getLastPathSegment();
        if (name != null) {
            return new File(AppConfig.getDownloadFolder(), name + "_" + extension.toLowerCase());
        } else {
            return new File(AppConfig.getDownloadFolder(), extension.toLowerCase());
        }
    }

    public String getSourceUrl() {
        return new StringBuilder().append(AppConfig.getServerUrl()).append(path).toString();
    }

    public boolean isCached() {
        return getLocalFile().exists();
    }
}
