/*
 * List Item that wraps a single Course.
 */
package pl.garrevo.mlibro.model;

public class ChapterItem implements Item {

    private Course chapter;

    public ChapterItem(Course chapter) {
        this.chapter = chapter;
    }

    public Course getChapter() {
        return chapter;
    }
}
