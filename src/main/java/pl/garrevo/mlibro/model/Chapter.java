package pl.garrevo.mlibro.model;

import java.io.Serializable;

/**
 * A chapter node linked to its parent by parentId.
 */
public class Chapter implements Serializable {

    private String id;
    private String parentId;

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

}
