package pl.garrevo.mlibro.model;

import java.io.Serializable;

/**
 * A chapter node linked to its parent by parentId.
 */
public class Chapter implements Serializable {

    private String id;
    private String title;
    private String parentId;

    public Chapter(String id, String title, String parentId) {
        this.id = id;
        this.title = title;
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Resources name their chapter by id (parent_chapter), so the id is the grouping key.
     */
    public String getKey() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

}
