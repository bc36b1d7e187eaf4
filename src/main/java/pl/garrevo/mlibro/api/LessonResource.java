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

/**
 * One resource entry from a chapter listing, turned into a list item according to its type.
 */
public class LessonResource implements Serializable {

    private String resourceId;
    private String description;
    private String lessonId;
    private String parentChapter;
    private String type;
    private String iconUrl;
    private String version;
    private LessonMeta model;
    private String id;
    private String score;
    private String title;
    private String resourceUrl;

    /**
     * The lesson and stream paths get the server URL prefix, but the cover and download values are
     * used as given.
     */
    private Resource toFileItem() {
        String courseId = getId();
        String resourceAuthor = getTitle();
        String lessonUrl = AppConfig.getServerUrl() + getResourceUrl();
        String streamUrl = AppConfig.getServerUrl() + model.getIcon();
        String coverUrl = model.getName();
        String fileName = model.getContentType();
        String downloadUrl = model.getSize();
        return new Resource(courseId, resourceAuthor, lessonUrl, streamUrl, coverUrl, fileName, downloadUrl);
    }

    /**
     * The lesson URL is passed without the server prefix and goes into the cover position; only
     * the stream path gets the prefix.
     */
    private BookItem toBookItem() {
        String bookAuthor = getTitle();
        String bookCoverUrl = getResourceUrl();
        String bookDownloadUrl = AppConfig.getServerUrl() + model.getIcon();
        return new BookItem(bookAuthor, bookCoverUrl, bookDownloadUrl);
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

    public Ebook toEbookList() {
        Lesson lesson = toAuthorLesson();
        return new Ebook(lesson);
    }

    /**
     * Field values go into constructor positions whose local names differ from their sources: the
     * course id is passed as version, and the date is used as the score.
     */
    public Lesson toInstructorLesson() {
        String version = getId();
        String id = model.getPackageUrl();
        String name = model.getPackageSize();
        String metaXml = getTitle();
        String lessonUrl = model.getIconHref();
        String subtitle = getDescription();
        String status = getVersion();
        String score = getScore();
        Lesson lesson = new Lesson(version, id, name, metaXml, lessonUrl, subtitle, status);
        lesson.setScore(score);
        // Instructor lessons are always marked as downloading.
        lesson.setDownloading(true);
        return lesson;
    }

    /**
     * The id is the server file-serving URL plus the file id, so it changes if the server URL
     * changes.
     */
    public Lesson toAuthorLesson() {
        String title = getResourceId();
        String id = AppConfig.getServerUrl() + "/api/file/serve/" + String.valueOf(this.model.getFileId());
        String path = model.getPackageSize();
        String metaXml = getTitle();
        String previewUrl = AppConfig.getServerUrl() + getIconUrl();
        String fileName = getDescription();
        String format = getVersion();
        String author = getScore();
        String courseId = getId();
        Lesson lesson = new Lesson(title, id, path, metaXml, previewUrl, fileName, format);
        // The date is used as the score, and the course id as the version.
        lesson.setScore(author);
        lesson.setVersion(courseId);
        return lesson;
    }

    /**
     * Types that are not listed, such as an unknown type, give null; a null type throws in the
     * switch.
     */
    public Item toLinkItem() {
        String type = getType();
        int kind;
        // The type string is first mapped to a number, then the number chooses the wrapper.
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
                return new EbookWrapper(this.toEbookList());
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
