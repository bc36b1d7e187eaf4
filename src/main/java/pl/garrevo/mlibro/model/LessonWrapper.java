/*
 * Holds one Lesson so it can be handled as an Item.
 */
package pl.garrevo.mlibro.model;

public class LessonWrapper implements Item {

    private Lesson lesson;

    public LessonWrapper(Lesson item) {
        lesson = item;
    }

    public Lesson getLesson() {
        return lesson;
    }

}
