/*
 * Turns a JSON file of assignments into an EbookList. parseAssignmentList reads the file and
 * passes its "assignments" array to parseAssignments, which builds one Assignment per element via
 * parseAssignment. That method reads the required fields itself and asks small helpers for the
 * title, teacher, class, subject and embedded Lesson, each with its own fallback. An element
 * missing a required key is dropped while the rest are kept, so the list can be shorter than the
 * array. readJson returns the raw object, or null if reading or parsing fails.
 */
package pl.garrevo.mlibro.parser;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FileUtils;
import norretix.exception.NorretixException;
import pl.garrevo.mlibro.api.EbookList;
import pl.garrevo.mlibro.model.Assignment;
import pl.garrevo.mlibro.model.Lesson;

public class AssignmentParser
{
    private Assignment parseAssignment(JSONObject object) throws JSONException {
        String id = object.getString("assignment_id");
        String title = parseTitle(object);
        // Description is optional and defaults to an empty string; every key read with getString
        // here is required, and a missing one throws, which drops the whole assignment in
        // parseAssignments.
        String description = object.has("description") ? object.getString("description") : "";
        String status = object.getString("state");
        String dueDate  = object.getString("due_date");
        String score = object.getString("api_score");
        // The numeric grade goes to setProgressOverride after construction rather than into the
        // constructor.
        int progress  = object.getInt("grade");
        String errorsCount = object.getString("errors_count");
        String checksCount  = object.getString("checks_count");
        String mistakeCount  = object.getString("mistake_count");
        JSONObject node = object.getJSONObject("teacher");
        String teacher = parseTeacher(node);
        String courseId = object.getString("course_id");
        String blockAfterDueDate     = object.getString("block_after_due_date");
        String singleAccess     = object.getString("assignment_is_single_access");
        // Both flags are optional strings that count as on only when the text equals "true"
        // ignoring case, so "TRUE" is on while a missing key or "1" is off.
        boolean allowUpload = object.has("allow_to_upload_file") ? object.getString("allow_to_upload_file").equalsIgnoreCase("true") : false;
        boolean allowTextEditor = object.has("enable_text_editor") ? object.getString("enable_text_editor").equalsIgnoreCase("true") : false;
        String schoolClass = parseSchoolClass(object);
        String subject = parseSubject(object);
        Lesson lesson = parseLesson(object);
        Assignment entry = new Assignment(id, status, dueDate, score, errorsCount, checksCount, mistakeCount, teacher, courseId, blockAfterDueDate, singleAccess, allowUpload, allowTextEditor);
        entry.setTitle(title);
        entry.setDescription(description);
        entry.setSchoolClass(schoolClass);
        entry.setLesson(lesson);
        entry.setSubject(subject);
        entry.setProgressOverride(progress);
        return entry;
    }

    private Lesson parseLesson(JSONObject object) throws JSONException {
        String lessonId = object.getString("lesson_id");
        String lessonUrl = object.getString("lesson_url");
        String lessonSize = object.getString("lesson_size");
        String title = object.getString("lesson_title");
        String icon = object.getString("icon");
        // lesson_version is the only optional lesson key and becomes null when absent.
        String version = object.optString("lesson_version", null);
        String expired = object.getString("expired");
        String pages = object.getString("pages");
        Lesson entry = new Lesson(lessonId, lessonUrl, lessonSize, title, icon, null, version);
        // Only an expired value of exactly "1" passes true; "0", "" or any other string passes
        // false.
        entry.setLocked(expired.equals("1"));
        entry.setPages(pages);
        return entry;
    }

    private String parseSchoolClass(JSONObject node) throws JSONException {
        // A missing class name and an empty one both become "-".
        String result = node.has("school_class_name") ? node.getString("school_class_name") : "-";
        if(node.has("school_class_name") == true && result.isEmpty()) {
            result = "-";
        }
        return result;
    }

    private String parseSubject(JSONObject node) throws JSONException {
        // optJSONObject yields null when "subject" is not an object, so a missing or non-object
        // subject gives "-"; a subject object without "name" throws.
        JSONObject object = node.has("subject") ? node.optJSONObject("subject") : null;
        String name = object != null ? object.getString("name") : "-";
        return name;
    }

    private String parseTeacher(JSONObject object) {
        // optString gives "" for absent names, and trim removes the joining space when one half is
        // missing, so a lone first name has no trailing space; both missing leave "" and fall back
        // to "-".
        String teacher = (object.optString("first_name") + " " + object.optString("last_name")).trim();
        if(teacher.isEmpty()) teacher = "-";
        return teacher;
    }

    private String parseTitle(JSONObject object) throws JSONException {
        // A present, non-empty "title" wins; otherwise "lesson_title" is used and must exist, or
        // the assignment is dropped.
        String title = object.has("title") ? object.getString("title") : object.getString("lesson_title");
        if(object.has("title") && title.isEmpty()) {
            title = object.getString("lesson_title");
        }
        return title;
    }

    public ArrayList<Assignment> parseAssignments(JSONArray arr) {
        ArrayList<Assignment> items = new ArrayList<>();
        int size = arr.length();
        for(int i = 0; i < size; i++) {
            try {
                JSONObject node = arr.getJSONObject(i);
                Assignment entry = parseAssignment(node);
                items.add(entry);
            } catch (Exception e) {
                new NorretixException(e);
            }
        }
        return items;
    }


    public JSONObject readJson(File f) {
        JSONObject json = null;
        try {
            String content = FileUtils.readFileToString(f);
            json = new JSONObject(content);
        } catch (Exception e) {
            new NorretixException(e);
        }
        return json;
    }

    /**
     * Unlike the per-element parsing, invalid JSON or a missing "assignments" array here throws
     * JSONException to the caller.
     */
    public EbookList parseAssignmentList(File f) throws JSONException {
        String content = FileUtils.readFileToString(f);
        JSONObject json = new JSONObject(content);
        JSONArray node = json.getJSONArray("assignments");
        ArrayList<Assignment> assignments = parseAssignments(node);
        EbookList list = new EbookList(assignments);
        return list;
    }

}
