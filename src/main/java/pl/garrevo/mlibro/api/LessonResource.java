/*
 * Holds one course resource as the API describes it and turns it into the app's list models
 * according to its type string. toListItem picks one converter per type. The converters combine
 * this object's fields with the LessonMeta given to setModel and prefix some URLs with AppConfig's
 * server URL, which is read at each call. All five converters read the LessonMeta, so setModel
 * must run before any of them or they throw NullPointerException. The converters place fields
 * differently, so lessons built from author and instructor entries are not filled alike.
 */
package pl.garrevo.mlibro.api;

import java.io.Serializable;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.model.BookItem;
import pl.garrevo.mlibro.model.Ebook;
import pl.garrevo.mlibro.model.EbookWrapper;
import pl.garrevo.mlibro.model.Item;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.model.LessonWrapper;
import pl.garrevo.mlibro.model.NodeWrapper;
import pl.garrevo.mlibro.model.Resource;
import pl.garrevo.mlibro.model.ResourceWrapper;

public class LessonResource implements Serializable {

    private String resourceId;
    private String description;
    private String lessonId;
    private String parentChapter;
    private String type;
    private String iconUrl;
    private String version;
    /**
     * Set only through setModel; every converter dereferences it.
     */
    private LessonMeta model;
    private String id;
    private String score;
    private String title;
    /**
     * Prefixed with the server URL for file items but passed as given for url_link items.
     */
    private String resourceUrl;

    /**
     * The resource URL and the icon get the server URL prefix, but the name, content type and size
     * are used as given.
     */
    private Resource toFileItem() {
        String id = getId();
        String title = getTitle();
        // Null metadata values stay null here, but a null path becomes the text null after the
        // prefix.
        String resourceUrl = AppConfig.getServerUrl() + getResourceUrl();
        String iconUrl = AppConfig.getServerUrl() + model.getIcon();
        String name = model.getName();
        String contentType = model.getContentType();
        String size = model.getSize();
        return new Resource(id, title, resourceUrl, iconUrl, name, contentType, size);
    }

    /**
     * The resource URL is passed without the server prefix and goes into the url position; only
     * the icon gets the prefix.
     */
    private BookItem toBookItem() {
        String title = getTitle();
        String resourceUrl = getResourceUrl();
        String iconUrl = AppConfig.getServerUrl() + model.getIcon();
        return new BookItem(title, resourceUrl, iconUrl);
    }

    public void setScore(String score) {
        this.score = score;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Reuses toAuthorLesson, so an ebook gets the same id, download URL, icon and score as the
     * author-lesson form of this entry.
     */
    public Ebook toEbook() {
        Lesson lesson = toAuthorLesson();
        return new Ebook(lesson);
    }

    /**
     * Values go into constructor positions named for other things: the package URL is passed as
     * the title, and the version as the sort index.
     */
    public Lesson toInstructorLesson() {
        String id = getId();
        String packageUrl = model.getPackageUrl();
        String packageSize = model.getPackageSize();
        String title = getTitle();
        String iconHref = model.getIconHref();
        String description = getDescription();
        String version = getVersion();
        String score = getScore();
        // Unlike toAuthorLesson, the first constructor argument is this entry's id rather than its
        // resource id, and the icon is the metadata's icon href with no server prefix.
        Lesson lesson = new Lesson(id, packageUrl, packageSize, title, iconHref, description, version);
        lesson.setScore(score);
        // Instructor lessons are flagged as downloading when created; toAuthorLesson leaves that
        // flag unset.
        lesson.setDownloading(true);
        return lesson;
    }

    /**
     * The download URL is the file-serving URL plus the file id, so it changes if the server URL
     * changes.
     */
    public Lesson toAuthorLesson() {
        String resourceId = getResourceId();
        // Example: server URL S and file id 42 give S/api/file/serve/42.
        String downloadUrl = AppConfig.getServerUrl() + "/api/file/serve/" + this.model.getFileId();
        String packageSize = model.getPackageSize();
        String title = getTitle();
        // Here the icon is the entry's own iconUrl with the server prefix, not the metadata's
        // icon.
        String iconUrl = AppConfig.getServerUrl() + getIconUrl();
        String description = getDescription();
        String version = getVersion();
        String score = getScore();
        String id = getId();
        Lesson lesson = new Lesson(resourceId, downloadUrl, packageSize, title, iconUrl, description, version);
        // The entry id is used as the version; the version itself goes into the sort index.
        lesson.setScore(score);
        lesson.setVersion(id);
        return lesson;
    }

    /**
     * Maps the type string to an index and the index to a wrapper: mauthor_lesson 0, mauthor_ebook
     * 1, minstructor_lesson 2, file 3, url_link 4. Any other type returns null, and a null type
     * throws NullPointerException from the string switch. For example, type file gives 3 and so a
     * ResourceWrapper around toFileItem, while url_link gives a NodeWrapper around toBookItem.
     */
    public Item toListItem() {
        String type = getType();
        int kind;
        switch (type) {
            case "mauthor_lesson":
                kind = 0;
                break;
            case "mauthor_ebook":
                kind = 1;
                break;
            case "file":
                kind = 3;
                break;
            case "minstructor_lesson":
                kind = 2;
                break;
            case "url_link":
                kind = 4;
                break;
            default:
                return null;
        }

        switch (kind) {
            case 0:
                return new LessonWrapper(this.toAuthorLesson());
            case 1:
                return new EbookWrapper(this.toEbook());
            case 2:
                return new LessonWrapper(this.toInstructorLesson());
            case 3:
                return new ResourceWrapper(this.toFileItem());
            case 4:
                return new NodeWrapper(this.toBookItem());
            default:
                return null;
        }
    }

    /**
     * Returns the description field.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the iconUrl field.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public String getLessonId() {
        return lessonId;
    }

    /**
     * Returns the parentChapter field, which LessonTableBuilder compares with chapter ids.
     */
    public String getParentChapter() {
        return parentChapter;
    }


    public String getResourceId() {
        return resourceId;
    }

    public String getType() {
        return type;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public String getScore() {
        return score;
    }

    public String getTitle() {
        return title;
    }

    public String getVersion() {
        return version;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLessonId(String lessonId) {
        this.lessonId = lessonId;
    }

    public void setParentChapter(String parentChapter) {
        this.parentChapter = parentChapter;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setModel(LessonMeta model) {
        this.model = model;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }
}
