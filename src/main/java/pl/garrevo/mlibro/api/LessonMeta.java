package pl.garrevo.mlibro.api;

import java.io.Serializable;

/**
 * Describes a lesson file; setContentId and setDetectedType accept values and drop them.
 */
public class LessonMeta implements Serializable {

    private String contentType;
    private String icon;
    private String packageUrl;
    private String name;
    private String downloadUrl;
    private String iconHref;
    private String fileId;
    private String path;

    public String getPackageUrl() {
        return packageUrl;
    }

    public String getContentType() {
        return contentType;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getIconHref() {
        return iconHref;
    }

    /**
     * Kept as a string even though it is concatenated into a serving URL.
     */
    public String getFileId() {
        return fileId;
    }

    public String getPath() {
        return path;
    }

    /**
     * No field is set.
     */
    public void setContentId(String contentId) {
    }

    /**
     * No field is set.
     */
    public void setDetectedType(String detectedType) {
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setIconHref(String iconHref) {
        this.iconHref = iconHref;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }
}
