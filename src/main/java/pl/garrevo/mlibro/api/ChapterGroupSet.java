/*
 * Holds the chapter groups returned by the API and can merge their chapters into one list.
 */
package pl.garrevo.mlibro.api;

import java.util.ArrayList;

import pl.garrevo.mlibro.model.ChapterGroup;
import pl.garrevo.mlibro.model.Course;

public class ChapterGroupSet implements ApiModel {

    private ArrayList<ChapterGroup> groups;

    public ChapterGroupSet(ArrayList<ChapterGroup> groups) {
        this.groups = groups;
    }

    /**
     * Appends each group's getChapters result in group order, so chapters keep their in-group
     * order but group boundaries are lost; a null groups list throws.
     */
    public ArrayList<Course> flattenChapters() {
        ArrayList<Course> items = new ArrayList<>();
        for (ChapterGroup group : groups) {
            for (Course chapter : group.getChapters()) {
                items.add(chapter);
            }
        }
        return items;
    }

    public ArrayList<ChapterGroup> getGroups() {
        return groups;
    }
}
