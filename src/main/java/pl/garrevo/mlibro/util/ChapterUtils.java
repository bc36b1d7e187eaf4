package pl.garrevo.mlibro.util;

import java.util.ArrayList;
import java.util.List;

import pl.garrevo.mlibro.model.Course;

/**
 * Helpers for the course lists of chapter groups.
 */
public final class ChapterUtils {

    /**
     * Copies the courses into a new list in their order, so callers can change it freely.
     */
    public static List<Course> flatten(List<Course> chapters) {
        return new ArrayList<>(chapters);
    }
}
