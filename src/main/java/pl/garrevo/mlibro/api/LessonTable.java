/*
 * Holds one course's chapter list and resources and derives views from them: a chapter tree rooted
 * at the "null" parent marker, the ebooks, and the lesson list. Each view is recomputed from the
 * stored lists on every call, so later changes to those lists show up in the next call.
 */
package pl.garrevo.mlibro.api;

import java.util.ArrayList;
import java.util.List;

import pl.garrevo.mlibro.model.Chapter;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.model.Ebook;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.util.ChapterTree;

public class LessonTable implements ApiModel {

    private Course chapter;
    private ArrayList<Chapter> chapters;
    private ArrayList<LessonResource> resources;

    public LessonTable(Course chapter, ArrayList<Chapter> chapters, ArrayList<LessonResource> resources) {
        this.chapter = chapter;
        this.chapters = chapters;
        this.resources = resources;
    }

    /**
     * Builds a fresh ChapterTree on each call and asks for the descendants of the literal string
     * "null", the same marker LessonTableBuilder treats like a missing parent id.
     */
    public List<Chapter> getChapters() {
        return new ChapterTree(chapters).findDescendants("null");
    }

    public Course getChapter() {
        return chapter;
    }

    public ArrayList<Ebook> ebookLessons() {
        ArrayList<Ebook> ebooks = new ArrayList<>();
        for (LessonResource res : resources) {
            // A resource with a null type throws here.
            if (res.getType().equals("mauthor_ebook")) {
                ebooks.add(res.toEbook());
            }
        }
        return ebooks;
    }

    /**
     * Rebuilds the lesson list and returns the first lesson whose id matches, ignoring case, or
     * null if none does.
     */
    public Lesson findLesson(String lessonId) {
        ArrayList<Lesson> lessons = buildLessonList();
        if (lessons != null) {
            for (Lesson lesson : lessons) {
                if (lesson.getId().equalsIgnoreCase(lessonId)) {
                    return lesson;
                }
            }
        }
        return null;
    }

    public ArrayList<Lesson> buildLessonList() {
        ArrayList<Lesson> lessons = new ArrayList<>();
        for (LessonResource _resource : getResources()) {
            Lesson lesson = null;
            String type = _resource.getType();
            // Only the two lesson types are kept, in resource order; files, ebooks and links are
            // skipped.
            if (type.equals("mauthor_lesson")) {
                lesson = _resource.toAuthorLesson();
            } else if (type.equals("minstructor_lesson")) {
                lesson = _resource.toInstructorLesson();
            }
            if (lesson != null) {
                lessons.add(lesson);
            }
        }
        return lessons;
    }

    public List<LessonResource> getResources() {
        return resources;
    }

}
