/*
 * Describes a downloadable resource and finds its local copy in the app's download folder by file
 * name.
 */
package pl.garrevo.mlibro.model;

import java.io.File;
import java.io.Serializable;

import pl.garrevo.mlibro.AppConfig;

public class Resource implements Serializable {

    private String id;
    private String lessonId;
    private String title;
    private String url;
    private String fileName;
    private String type;
    private String checksum;

    /**
     * Arguments map to getters by position: the second comes back from getTitle, the third from
     * getResourceUrl, the fourth from getIconUrl, and size from getSize.
     */
    public Resource(String id, String title, String resourceUrl, String iconUrl, String file, String type, String size) {
        this.id = id;
        this.lessonId = title;
        this.title = resourceUrl;
        this.url = iconUrl;
        this.fileName = file;
        this.type = type;
        this.checksum = size;
    }

    public String getType() {
        return type;
    }

    public File getFile() {
        return new File(AppConfig.getDownloadFolder(), fileName);
    }

    public String getIconUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getResourceUrl() {
        return title;
    }

    public String getSize() {
        return checksum;
    }

    public String getTitle() {
        return lessonId;
    }

    /**
     * Only checks that the file exists; its length is not compared with getSize.
     */
    public boolean isDownloaded() {
        return getFile().exists();
    }

}
