/*
 * A Lesson that also carries a chapter list and reports its type as ItemType.EBOOK.
 */
package pl.garrevo.mlibro.model;

import java.util.ArrayList;

public class Ebook extends Lesson {

    private ArrayList<Chapter> chapters;

    /**
     * Copies the given lesson's fields through its getters in the constructor's argument order,
     * then copies its version; chapters stay null.
     */
    public Ebook(Lesson lesson) {
        super(lesson.getId(), lesson.getDownloadUrl(), lesson.getPackageSize(), lesson.getTitle(), lesson.getIconUrl(), lesson.getDescription(), lesson.getLessonVersion());
        setVersion(lesson.getVersion());
    }

    public ArrayList<Chapter> getChapters() {
        return chapters;
    }

    public boolean hasChapters() {
        if(chapters != null && chapters.size() > 0) {
            return true;
        }

        return false;
    }

    @Override
    public ItemType getType() {
        return ItemType.EBOOK;
    }

}
