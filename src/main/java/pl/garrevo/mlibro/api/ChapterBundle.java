package pl.garrevo.mlibro.api;

import java.util.ArrayList;

public class ChapterBundle implements ApiModel {

    private ArrayList<FileAttachment> chapters;
    private ArrayList<Attachment> resources;
    private String title;

    /**
     * The root argument is not stored.
     */
    public ChapterBundle(ArrayList<FileAttachment> chapters, String title, ArrayList<Attachment> resources, LessonPayload root) {
        this.chapters = chapters;
        this.title = title;
        this.resources = resources;
    }

    public ArrayList<FileAttachment> getChapters() {
        return chapters;
    }

    public String getTitle() {
        // A null title or the literal text "null" both become an empty string.
        return title == null || title.equals("null") ? "" : title;
    }

    public ArrayList<Attachment> getResources() {
        return resources;
    }
}
