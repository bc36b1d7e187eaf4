/*
 * Pairs a group title with its chapters. getChapters returns ChapterUtils.flatten of the stored
 * list, recomputed on every call, rather than the stored list itself.
 */
package pl.garrevo.mlibro.model;

import java.util.ArrayList;
import java.util.List;

import pl.garrevo.mlibro.util.ChapterUtils;

public class ChapterGroup {

    private String title;
    private List<Course> chapters;

    public ChapterGroup(String title, ArrayList<Course> chapters) {
        this.title = title;
        this.chapters = chapters;
    }

    public List<Course> getChapters() {
        return ChapterUtils.flatten(chapters);
    }

    public String getTitle() {
        return title;
    }
}
