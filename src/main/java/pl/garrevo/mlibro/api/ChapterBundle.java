package pl.garrevo.mlibro.api;

import java.util.ArrayList;

public class ChapterBundle implements ApiModel {

    private ArrayList<FileAttachment> files;
    private ArrayList<Attachment> resources;
    private String text;

    /**
     * The score argument is not stored.
     */
    public ChapterBundle(ArrayList<FileAttachment> files, String text, ArrayList<Attachment> resources, LessonPayload score) {
        this.files = files;
        this.text = text;
        this.resources = resources;
    }

    public ArrayList<FileAttachment> getFiles() {
        return files;
    }

    public String getText() {
        // A null text or the literal text "null" both become an empty string.
        return text == null || text.equals("null") ? "" : text;
    }

    public ArrayList<Attachment> getResources() {
        return resources;
    }
}
