/*
 * Resolves cross-lesson and next-lesson links to CrossLessonItem pairs of course id and resource
 * id. findCourseId maps an original course id to a local one by scanning the parsed contents.
 * findLessonResource uses that id, falling back to the selected course, while findNextLesson walks
 * the selected course's lesson list; both read lesson tables through SynchroManager.parseTable.
 * The two parse methods turn link JSON into a CrossLessonModel or a resource path with Gson.
 */
package pl.garrevo.mlibro.sync2;

import android.content.Context;

import app.util.AppLogger;
import app.util.PreferenceStore;

import com.google.gson.Gson;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import pl.garrevo.mlibro.api.ChapterGroupSet;
import pl.garrevo.mlibro.api.CrossLessonItem;
import pl.garrevo.mlibro.api.LessonResource;
import pl.garrevo.mlibro.api.LessonTable;
import pl.garrevo.mlibro.api.LessonTableBuilder;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.sync.SynchroManager;

public final class CrossLessonUtilsKt {

    /**
     * Resolves a lesson in the course whose original id matches originalId, or in the selected
     * course if none matches. Resources are matched on their lesson id, and the returned id is
     * the resource id. Returns null if there is no table or no resource list, but throws
     * NoSuchElementException if the list has no matching resource.
     */
    public static final CrossLessonItem findLessonResource(Context context, String originalId, String lessonId) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(lessonId, "lessonId");
        // A null originalId can still match here, because findCourseId compares with areEqual and
        // treats it as equal to a course's null original id.
        String courseId = findCourseId(context, originalId);
        if (courseId == null) {
            // fall back to the currently selected course
            courseId = PreferenceStore.getString(context, "course.id");
        }

        LessonTable table = SynchroManager.parseTable(context, courseId);
        if (table != null) {
            Iterable resources = table.getResources();
            if (resources != null) {
                // Resources are cast and checked in order, so the first one with the lesson id
                // wins even if later ones share it.
                for (Object item : resources) {
                    LessonResource resource = (LessonResource)item;
                    Intrinsics.checkExpressionValueIsNotNull(resource, "resource");
                    if (Intrinsics.areEqual(resource.getLessonId(), lessonId)) {
                        Intrinsics.checkExpressionValueIsNotNull(item, "resources.first { resour\u2026ce.lessonId == lessonId }");
                        String resourceId = resource.getResourceId();
                        // If courseId is null at this point, this check throws instead of building
                        // the item.
                        Intrinsics.checkExpressionValueIsNotNull(courseId, "courseId");
                        Intrinsics.checkExpressionValueIsNotNull(resourceId, "resourceId");
                        return new CrossLessonItem(courseId, resourceId);
                    }
                }
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
        }

        return null;
    }

    public static final CrossLessonItem findNextLesson(Context context, String lessonId) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(lessonId, "lessonId");
        String courseId;
        // With no course.id stored, the method returns null without reading any table.
        if ((courseId = PreferenceStore.getString(context, "course.id")) != null) {
            LessonTable tableItem = SynchroManager.parseTable(context, courseId);
            // A null table from parseTable throws here instead of returning null, unlike in
            // findLessonResource.
            Intrinsics.checkExpressionValueIsNotNull(tableItem, "tableItem");
            // Only the lessons list from LessonTableBuilder is searched, and lessonId is compared
            // with resource ids here, not with lesson ids.
            List<LessonResource> resources = (new LessonTableBuilder(tableItem)).lessonsOnly();
            int index = 0;

            for(Iterator iterator = resources.iterator(); iterator.hasNext(); ++index) {
                Object item = iterator.next();
                // Guards the index counter against overflow past Integer.MAX_VALUE elements.
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                }

                LessonResource resource = (LessonResource)item;
                if (Intrinsics.areEqual(resource.getResourceId(), lessonId)) {
                    try {
                        // For resources [A, B, C] and lessonId "B", this returns C. For "C",
                        // get(3) throws, the warning is logged, and the loop goes on; the method
                        // then ends with null unless a later element has the same id.
                        String nextId = resources.get(index + 1).getResourceId();
                        Intrinsics.checkExpressionValueIsNotNull(nextId, "resources[index + 1].resourceId");
                        return new CrossLessonItem(courseId, nextId);
                    } catch (IndexOutOfBoundsException ex) {
                        AppLogger.warn("MLIBRO", "current lessonId: " + lessonId + " is the last one in the course");
                    }
                }
            }
        }

        return null;
    }

    public static final String findCourseId(Context context, String originalId) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        ChapterGroupSet courseItems = SynchroManager.parseContents(context);
        Intrinsics.checkExpressionValueIsNotNull(courseItems, "OfflineDataController.getContentItem(context)");
        // Courses are searched across all chapters flattened into one sequence; a null sequence
        // skips the search and yields null.
        Iterable courses = courseItems.flattenChapters();
        Course match = null;
        if (courses != null) {
            Iterator iterator;
            Object candidate;
            iterator = courses.iterator();

            while(true) {
                Course course;
                do {
                    if (!iterator.hasNext()) {
                        candidate = null;
                        break;
                    }

                    candidate = iterator.next();
                    course =(Course)candidate;
                    Intrinsics.checkExpressionValueIsNotNull(course, "course");
                } while(!Intrinsics.areEqual(course.getOriginalId(), originalId));

                match = (Course)candidate;
                break;
            }
        }

        // Returns the local id of the first matching course, or null when none matches.
        return match != null ? match.getId() : null;
    }

    public static final CrossLessonModel parseCrossLesson(String json) {
        Intrinsics.checkParameterIsNotNull(json, "json");
        // Gson maps the JSON onto CrossLessonModel's @SerializedName keys, and any key the JSON
        // lacks leaves its field null.
        return (new Gson()).fromJson(json, CrossLessonModel.class);
    }

    public static final String parseCrossResourcePath(String json) {
        Intrinsics.checkParameterIsNotNull(json, "json");
        CrossResourceModel resource = (new Gson()).fromJson(json, CrossResourceModel.class);
        // Returns null when Gson yields no object. Otherwise it returns the path field, which is
        // itself null if the JSON has no "path" key.
        return resource != null ? resource.getPath() : null;
    }

}
