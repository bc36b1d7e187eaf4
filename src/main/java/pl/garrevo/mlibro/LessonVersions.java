/*
 * Stores and reads each lesson's version string in PreferenceStore under "lesson.version." plus
 * the lesson id, so both methods address the same key for a lesson.
 */
package pl.garrevo.mlibro;

import android.content.Context;

import app.util.PreferenceStore;

public class LessonVersions {

    public static String getLessonVersion(Context context, String lessonId) {
        String key = "lesson.version." + lessonId;
        return PreferenceStore.getString(context, key);
    }

    public static void setLessonVersion(Context context, String lessonId, String version) {
        String key = "lesson.version." + lessonId;
        PreferenceStore.putString(context, key, version);
    }
}
