/*
 * Keeps one process-wide cache of courses, lessons and ebook materials, parsed through
 * SynchroManager and built eagerly in the constructor. getInstance reuses the cache,
 * getInstanceReloaded(true) rebuilds it, and reset drops it so that the next getInstance rebuilds
 * it. The context passed at creation is kept for all later parsing. Lookups scan the cached lists,
 * while getCourseContents and getInstalledAssignmentIds parse afresh on each call.
 */
package pl.garrevo.mlibro.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import norretix.exception.NorretixException;
import pl.garrevo.mlibro.model.Assignment;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.model.Ebook;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.api.LessonTable;

public class CourseListCache {

	private static CourseListCache instance = null;

	private Context context;
	private ArrayList<Course> courses;
	private ArrayList<Lesson> lessons;
	private ArrayList<Ebook> materials;

	private CourseListCache(Context context) {
		this.context = context;
		loadAll();
	}

	public static CourseListCache getInstance(Context context) {
		return getInstanceReloaded(context, false);
	}

	/**
	 * With reload false, an existing instance is returned as is and the context argument is
	 * ignored.
	 */
	public static CourseListCache getInstanceReloaded(Context context, boolean reload) {
		if (instance == null || reload) {
			instance = new CourseListCache(context);
		}
		return instance;
	}

	private void loadAll() {
		// A course whose table fails to parse stays in courses but adds no lessons or materials,
		// so findLesson and findMaterial cannot find its items.
		ArrayList<Course> courseList = SynchroManager.parseContents(context).flattenChapters();
		ArrayList<Lesson> all = new ArrayList<Lesson>();
		ArrayList<Ebook> allM = new ArrayList<Ebook>();

		for (Course item : courseList) {
			String courseId = item.getId();
			LessonTable tableItem = SynchroManager.parseTable(context, courseId);
			if (tableItem != null) {
				ArrayList<Lesson> lessons = tableItem.buildLessonList();
				ArrayList<Ebook> materials = tableItem.ebookLessons();
				all.addAll(lessons);
				allM.addAll(materials);
			} else {
				new NorretixException("TableItem is NULL for courseId: " + courseId);
			}
		}

		courses = courseList;
		lessons = all;
		materials = allM;
	}

	public static void reset() {
		instance = null;
	}

	/**
	 * Parses the course table again on each call instead of using the cache. The result lists
	 * lessons first, then ebooks; Ebook items fit in a Lesson list, so Ebook is a subtype of
	 * Lesson.
	 */
	public ArrayList<Lesson> getCourseContents(Course course) {
		String courseId = course.getId();
		LessonTable tableItem = SynchroManager.parseTable(context, courseId);
		ArrayList<Lesson> lessons = tableItem.buildLessonList();
		ArrayList<Ebook> materials = tableItem.ebookLessons();
		ArrayList<Lesson> courseContents = new ArrayList<Lesson>();
		courseContents.addAll(lessons);
		courseContents.addAll(materials);
		return courseContents;
	}

	/**
	 * Returns only courses whose isVisible is true, in the order of the cached course list.
	 */
	public ArrayList<String> getFlaggedCourseIds() {
		ArrayList<String> courseIds = new ArrayList<String>();
		for (Course item : courses) {
			if (item.isVisible()) {
				courseIds.add(item.getId());
			}
		}
		return courseIds;
	}

	/**
	 * Scans the cached materials and returns the first id match, or null when nothing matches,
	 * including items added after the cache was built.
	 */
	public Ebook findMaterial(String lessonId) {
		for (Ebook item : materials) {
			if (item.getId().equals(lessonId)) {
				return item;
			}
		}
		return null;
	}

	public ArrayList<String> getInstalledAssignmentIds() {
		ArrayList<String> categories = new ArrayList<String>();
		List<Assignment> assignments = SynchroManager.getAssignments(context);
		for (Assignment item : assignments) {
			// An assignment is listed only when its lesson is installed. Its id is listed, as the id
			// keys the assignment's state and score.
			if (item.getLesson().hasStartFile()) {
				categories.add(item.getId());
			}
		}
		return categories;
	}

	/**
	 * An ebook counts as installed when its start file exists, the same test used for lessons
	 * below.
	 */
	public ArrayList<String> getInstalledEbookIds() {
		ArrayList<String> matNames = new ArrayList<String>();
		for (Ebook item : materials) {
			if (item.hasStartFile()) {
				matNames.add(item.getId());
			}
		}
		return matNames;
	}

	public ArrayList<String> getInstalledLessonIds() {
		ArrayList<String> lessNames = new ArrayList<String>();
		for (Lesson item : lessons) {
			if (item.hasStartFile()) {
				lessNames.add(item.getId());
			}
		}
		return lessNames;
	}

	public Lesson findLesson(String lessonId) {
		for (Lesson item : lessons) {
			if (item.getId().equals(lessonId)) {
				return item;
			}
		}
		return null;
	}

}
