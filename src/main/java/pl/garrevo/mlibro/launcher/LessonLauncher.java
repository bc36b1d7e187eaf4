/*
 * Opens course or lesson screens from ids. openCourse looks up a Course through SynchroManager,
 * saves its fields in PreferenceStore and starts Screen2Table. openLesson fetches a Lesson table
 * entry and starts Screen4Lesson in play mode. Both methods do nothing when a required id is null
 * or the lookup returns null.
 */
package pl.garrevo.mlibro.launcher;

import android.content.Context;
import android.content.Intent;

import norretix.exception.NorretixException;
import app.util.PreferenceStore;

import pl.garrevo.mlibro.activity.Screen2Table;
import pl.garrevo.mlibro.activity.Screen4Lesson;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.sync.SynchroManager;

public class LessonLauncher {

    /**
     * Any exception from the lookup, the preference writes or the launch is caught and wrapped in
     * a NorretixException that is not thrown, so a failure leaves the user on the current screen.
     * No FLAG_ACTIVITY_NEW_TASK is set, and Android requires it when starting from a non-Activity
     * context, so the context must be an Activity.
     */
    public static void openCourse(Context context, String courseId, String lessonId) {
        if(courseId != null) {
            try {
                Course course = SynchroManager.findCourseById(context, courseId);

                if (course != null) {
                    // Stores the chosen course in preferences before launching, so later screens
                    // can read it.
                    PreferenceStore.putString(context, "course.id", course.getId());
                    PreferenceStore.putString(context, "course.title", course.getTitle());
                    PreferenceStore.putString(context, "course.icon", course.getIcon());
                    PreferenceStore.putString(context, "course.publisher", course.getPublisher());

                    // Both branches pass the course and its id; only this one adds the lesson id
                    // as cross-lesson-resource-id.
                    if(lessonId != null) {
                        Intent i = new Intent(context, Screen2Table.class);
                        i.putExtra(Course.EXTRA_COURSE, course);
                        i.putExtra("cross-lesson-course-id", courseId);
                        i.putExtra("cross-lesson-resource-id", lessonId);

                        context.startActivity(i);
                    } else {
                        Intent i = new Intent(context, Screen2Table.class);
                        i.putExtra(Course.EXTRA_COURSE, course);
                        i.putExtra("cross-lesson-course-id", courseId);

                        context.startActivity(i);
                    }

                }

            } catch(Exception e){
                new NorretixException(e);
            }
        }
    }

    /**
     * Unlike openCourse, no exception is caught here, and nothing is stored in preferences.
     */
    public static void openLesson(Context context, String courseId, String lessonId) {
        if(courseId != null && lessonId != null) {
            Lesson lesson = SynchroManager.getTableEntry(context, courseId, lessonId);

            if (lesson != null) {
                Intent i = new Intent(context, Screen4Lesson.class);
                i.putExtra("mlibro.key.lesson.item", lesson);
                i.putExtra("play", true);

                context.startActivity(i);
            }
        }
    }

}
