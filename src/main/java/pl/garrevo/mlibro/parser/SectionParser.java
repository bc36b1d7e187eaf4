/*
 * Reads a JSON array of library sections into a ChapterGroupSet, each section holding the courses
 * listed under its "collections". parseSections walks the sections and hands each title and array
 * to parseCollections, which builds a Course per collection, records its publisher and stores a
 * display label for its section in the extra field. A malformed section throws, while a malformed
 * collection is skipped and the others are kept.
 */
package pl.garrevo.mlibro.parser;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FileUtils;
import norretix.exception.NorretixException;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.api.ChapterGroupSet;
import pl.garrevo.mlibro.model.ChapterGroup;
import pl.garrevo.mlibro.model.Course;

public class SectionParser
{
    // the unassigned section is shown as private when the collection has no publisher or owner
    private String localizeSection(String section, String collectionType) {
        // Only the unassigned placeholder key is replaced, with a string read through the
        // application context; any other section title is returned unchanged.
        String label = section;
        if(section.equals("api.courses.unassigned_courses")) {
            label = collectionType.isEmpty() ? AppConfig.getContext().getString(R.string.section_private)
                                             : AppConfig.getContext().getString(R.string.section_unassigned);
        }
        return label;
    }

    private ArrayList<Course> parseCollections(String sectionName, JSONArray array) {
        ArrayList<Course> items = new ArrayList<>();

        int size = array.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject node  = array.getJSONObject(i);
                String id            = node.getString("id");
                String title = node.getString("title");
                // The cover is the server URL joined with the relative icon_url.
                String cover         = AppConfig.getServerUrl() + node.getString("icon_url");
                String parentId = node.optString("original_id", null);
                Course entry = new Course(id, title, cover, parentId);
                entry.setDescription(node.getString("description"));
                // The publisher name is stored before localizeSection uses it.
                // An empty name selects the private label.
                String category = parsePublisher(node);
                entry.setPublisher(category);
                category = localizeSection(sectionName, category);
                entry.setExtra(category);
                items.add(entry);
            } catch (JSONException e) {
                new NorretixException(e);
            }
        }

        return items;
    }

    private String parsePublisher(JSONObject node) throws JSONException {
        // Publisher takes precedence over owner; with neither key the result stays empty, which
        // localizeSection turns into the private label for the unassigned section.
        String result = "";
        if(node.has("publisher")) {
            JSONObject object = node.getJSONObject("publisher");
            result = object.optString("short_name", "");
        } else if(node.has("owner")) {
            JSONObject object = node.getJSONObject("owner");
            // An owner without short_name is named by first and last name; trim drops the space
            // when a half is missing, so an owner with no names at all yields an empty string.
            if(object.has("short_name")) {
                result = object.getString("short_name");
            } else {
                result = object.optString("first_name", "") + " " + object.optString("last_name", "");
                result = result.trim();
            }
        }
        return result;
    }

    public ArrayList<ChapterGroup> parseSections(JSONArray root) throws JSONException {
        ArrayList<ChapterGroup> items = new ArrayList<>();
        int size = root.length();
        for(int i = 0; i < size; i++) {
            JSONObject node = root.getJSONObject(i);
            // The raw title is kept on the group; only each course's extra field gets the
            // localized label.
            String name = node.getString("title");
            JSONArray array = node.getJSONArray("collections");
            ArrayList<Course> courses = parseCollections(name, array);
            ChapterGroup entry = new ChapterGroup(name, courses);
            items.add(entry);
        }
        return items;
    }

    public ChapterGroupSet parseSectionsFile(File f) throws JSONException {
        String content = FileUtils.readFileToString(f);
        JSONArray array = new JSONArray(content);
        ArrayList<ChapterGroup> list = parseSections(array);
        ChapterGroupSet sectionList = new ChapterGroupSet(list);
        return sectionList;
    }
}
