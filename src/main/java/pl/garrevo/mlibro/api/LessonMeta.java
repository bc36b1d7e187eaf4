/*
 * Holds a lesson file's string properties with plain accessors and no checks, each null until its
 * setter runs. LessonResource reads them when converting: icon, name, content type and size for
 * file items, the icon alone for link items, package URL, package size and icon href for
 * instructor lessons, and file id and package size for author lessons.
 */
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
    private String size;
    private String iconHref;
    /**
     * Appended to the file-serving path to form an author lesson's download URL.
     */
    private String fileId;
    /**
     * Kept as text and handed on unchanged as the lesson's package size.
     */
    private String packageSize;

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

    public String getSize() {
        return size;
    }

    public String getIconHref() {
        return iconHref;
    }

    public String getFileId() {
        return fileId;
    }

    public String getPackageSize() {
        return packageSize;
    }

    public void setContentId(String contentId) {
    }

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

    public void setSize(String size) {
        this.size = size;
    }

    public void setIconHref(String iconHref) {
        this.iconHref = iconHref;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setPackageSize(String packageSize) {
        this.packageSize = packageSize;
    }

    public void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }
}
