/*
 * Keeps static, in-process bookkeeping for sync. It holds once-per-day claims for profile loads,
 * full syncs and the player, plus lists of lessons and courses with work pending. Nothing is
 * persisted, so all of it is lost when the process ends or reset runs.
 */
package pl.garrevo.mlibro.sync;

import java.util.ArrayList;
import java.util.Calendar;

public class SyncTracker {
    private static ArrayList<String> onceKeys = new ArrayList<>();
    private static ArrayList<String> pendingLessons = new ArrayList<>();
    private static ArrayList<String> pendingCourses = new ArrayList<>();

    // Returns true only the first time the given key is claimed
    private static boolean claimKey(String key) {
        if (onceKeys.contains(key)) {
            return false;
        }
        onceKeys.add(key);
        return true;
    }

    /**
     * Calendar.MONTH is zero-based, so 5 March gives "2_5", and the year is not part of the key.
     * Claims open again each new day because the key changes.
     */
    private static String dateKey() {
        Calendar calendar = Calendar.getInstance();
        return String.valueOf(calendar.get(Calendar.MONTH)) + "_" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static boolean claimUserProfile(String uuid) {
        return claimKey("user_profile_" + dateKey() + "_" + uuid);
    }

    public static boolean claimSynchro(String uuid) {
        return claimKey("all_synchro_" + dateKey() + "_" + uuid);
    }

    public static boolean claimPlayerSlot() {
        return claimKey("player_" + dateKey());
    }

    public static boolean hasPendingLesson(String lessonId) {
        return pendingLessons.contains(lessonId);
    }

    /**
     * Duplicates are allowed, and remove deletes only the first occurrence, so an id added twice
     * stays pending until it is removed twice.
     */
    public static void addPendingLesson(String lessonId) {
        pendingLessons.add(lessonId);
    }

    public static void removePendingLesson(String lessonId) {
        pendingLessons.remove(lessonId);
    }

    public static boolean hasPendingCourse(String courseId) {
        return pendingCourses.contains(courseId);
    }

    public static void addPendingCourse(String courseId) {
        pendingCourses.add(courseId);
    }

    public static void removePendingCourse(String courseId) {
        pendingCourses.remove(courseId);
    }

    /**
     * LoginHelper.clearSession calls this, so a new login starts with no claims and nothing
     * pending.
     */
    public static void reset() {
        onceKeys = new ArrayList<>();
        pendingLessons = new ArrayList<>();
        pendingCourses = new ArrayList<>();
    }
}
