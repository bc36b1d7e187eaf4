/*
 * Names the kinds of synchronized content and builds, from a path, the score and state sources
 * used to upload each kind. ASSIGNMENT and ASSIGNMENT_JSON share the value "assignment" and the
 * same source classes, so neither getValue nor the factories tell them apart.
 */
package pl.garrevo.mlibro.model;

import pl.garrevo.mlibro.endpoint.AssignmentScoreSource;
import pl.garrevo.mlibro.endpoint.AssignmentStateSource;
import pl.garrevo.mlibro.endpoint.EbookScoreSource;
import pl.garrevo.mlibro.endpoint.EbookStateSource;
import pl.garrevo.mlibro.endpoint.LessonScoreSource;
import pl.garrevo.mlibro.endpoint.LessonStateSource;
import pl.garrevo.mlibro.endpoint.UploadableSource;

public enum ItemType {

    ASSIGNMENT("assignment"),
    LESSON("lesson"),
    EBOOK("ebook"),
    ASSIGNMENT_JSON("assignment");

    private String value;

    ItemType(String v) {
        this.value = v;
    }

    public String getValue() {
        return value;
    }

    /**
     * Builds the score source for this type; both assignment types map to AssignmentScoreSource.
     */
    public UploadableSource createScoreSource(String path) {
        if (this.equals(ItemType.ASSIGNMENT)) {
            return new AssignmentScoreSource(path);
        } else if (this.equals(ItemType.LESSON)) {
            return new LessonScoreSource(path);
        } else if (this.equals(ItemType.EBOOK)) {
            return new EbookScoreSource(path);
        } else if (this.equals(ItemType.ASSIGNMENT_JSON)) {
            return new AssignmentScoreSource(path);
        }
        // Every constant has a branch above, so none of the four reaches this null.
        return null;
    }

    /**
     * Mirrors createScoreSource with the state source classes. Each of the four constants has a
     * branch, so the final null is not reached for any of them.
     */
    public UploadableSource createStateSource(String path) {
        if (this.equals(ItemType.ASSIGNMENT)) {
            return new AssignmentStateSource(path);
        } else if (this.equals(ItemType.LESSON)) {
            return new LessonStateSource(path);
        } else if (this.equals(ItemType.EBOOK)) {
            return new EbookStateSource(path);
        } else if (this.equals(ItemType.ASSIGNMENT_JSON)) {
            return new AssignmentStateSource(path);
        }
        return null;
    }

}
