/*
 * Reads a submission file into a ChapterBundle holding uploaded files, answer text, external
 * resources and the score. parseSubmissionFile parses the root object and parseSubmission reads
 * each part in turn; the "files" and "external_resources" arrays and the score object are
 * required, but single bad entries inside the arrays or the per-page score list are skipped. The
 * score combines totals with per-page ScoreEntry values decoded from a nested JSON string.
 * readJson returns the raw object, or null when reading or parsing fails.
 */
package pl.garrevo.mlibro.parser;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FileUtils;
import norretix.exception.NorretixException;
import pl.garrevo.mlibro.api.Attachment;
import pl.garrevo.mlibro.api.ChapterBundle;
import pl.garrevo.mlibro.api.FileAttachment;
import pl.garrevo.mlibro.api.LessonPayload;
import pl.garrevo.mlibro.api.ScoreEntry;

public class SubmissionParser
{
    private ChapterBundle parseSubmission(JSONObject root) throws JSONException {
        ArrayList<FileAttachment> files = parseFiles(root.getJSONArray("files"));
        String text = parseText(root);
        ArrayList<Attachment> externalResources = parseExternalResources(root.getJSONArray("external_resources"));
        LessonPayload score = parseScore(root);
        return new ChapterBundle(files, text, externalResources, score);
    }

    private String parseText(JSONObject root) throws JSONException {
        String text = root.getString("text");
        // A text equal to the string "null" is treated as no answer and becomes an empty string.
        if(text == null || text.equals("null")) text = "";
        return text;
    }

    private Attachment parseExternalResource(JSONObject object) throws JSONException {
        String category = object.getString("type");
        String name = object.getString("name");
        String icon = object.getString("icon");
        String url = object.getString("resource_url");
        return new Attachment(category, name, icon, url);
    }

    private ArrayList<Attachment> parseExternalResources(JSONArray array) {
        ArrayList<Attachment> items = new ArrayList<>();
        int size = array.length();
        // Each element has its own try, so a malformed resource is left out and the rest still
        // load.
        for (int i = 0; i < size; i++) {
            try {
                JSONObject node = array.getJSONObject(i);
                Attachment item = parseExternalResource(node);
                items.add(item);
            } catch (Exception e) {
                new NorretixException(e);
            }
        }

        return items;
    }

    private FileAttachment parseFileEntry(JSONObject object) throws JSONException {
        String id = object.getString("id");
        // file_id is optional; without it the entry id doubles as the file id, so
        // {"id":"7","name":"a.pdf"} gives id and fileId both "7".
        String fileId = object.has("file_id") ? object.getString("file_id") : object.getString("id");
        String name = object.getString("name");
        return new FileAttachment(id, fileId, name);
    }

    private ArrayList<FileAttachment> parseFiles(JSONArray array) {
        ArrayList<FileAttachment> items = new ArrayList<>();
        int size = array.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject node = array.getJSONObject(i);
                FileAttachment item = parseFileEntry(node);
                items.add(item);
            } catch (Exception e) {
                new NorretixException(e);
            }
        }

        return items;
    }

    /**
     * Every key is required, and a missing one makes the caller skip this page.
     */
    private ScoreEntry parsePageScore(JSONObject object) throws JSONException {
        int pageNumber = object.getInt("page_number");
        String pageName   = object.getString("page_name");
        int score    = object.getInt("percent_score");
        int errorsCount   = object.getInt("errors_count");
        int checks     = object.getInt("checks_count");
        int mistakeCount  = object.getInt("mistake_count");
        int time         = object.getInt("time");
        return new ScoreEntry(pageNumber, pageName, score, errorsCount, checks, mistakeCount, time);
    }

    private ArrayList<ScoreEntry> parsePaginatedScore(JSONObject root) throws JSONException {
        ArrayList<ScoreEntry> items = new ArrayList<>();
        // the per-page scores come as a JSON array serialized into a string
        String serialized = root.getString("paginated_score");
        // A missing or unparsable paginated_score string throws out of parseScore and fails the
        // whole submission; only bad elements inside the array are skipped.
        JSONArray array = new JSONArray(serialized);
        int size = array.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject node = array.getJSONObject(i);
                ScoreEntry item = parsePageScore(node);
                items.add(item);
            } catch (Exception e) {
                new NorretixException(e);
            }
        }
        return items;
    }

    private LessonPayload parseScore(JSONObject node) throws JSONException {
        // The submission's top-level "id" is read as a long and passed as the payload's course id,
        // while the totals come from the nested "score" object.
        long courseId = node.getLong("id");
        JSONObject object = node.getJSONObject("score");
        // score and total_time are kept as strings, while the three counters must be integers.
        String apiScore   = object.getString("score");
        int errorsCount   = object.getInt("errors_count");
        int checks    = object.getInt("checks_count");
        int mistakes  = object.getInt("mistake_count");
        String totalTime  = object.getString("total_time");
        LessonPayload entry = new LessonPayload(courseId, apiScore, errorsCount, checks, mistakes, totalTime);
        ArrayList<ScoreEntry> items = parsePaginatedScore(object);
        entry.setEntries(items);
        return entry;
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

    public ChapterBundle parseSubmissionFile(File f) throws JSONException {
        String content = FileUtils.readFileToString(f);
        JSONObject json = new JSONObject(content);
        return parseSubmission(json);
    }

}
