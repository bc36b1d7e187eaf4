/*
 * Reads a course file into a LessonTable made of the Course, its chapters and its resources.
 * parseLessonFile parses the root object once, passes it to parseCourse, then passes its
 * "chapters" and "resources" arrays to the two list parsers. Each resource carries a payload whose
 * fields depend on its resource type, and parseResourcePayload copies the fields of the matching
 * type into a LessonMeta. A missing required key throws JSONException out of the whole parse,
 * since none of these loops catch per entry.
 */
package pl.garrevo.mlibro.parser;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FileUtils;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.model.Chapter;
import pl.garrevo.mlibro.api.LessonMeta;
import pl.garrevo.mlibro.api.LessonResource;
import pl.garrevo.mlibro.api.LessonTable;
import pl.garrevo.mlibro.model.Course;

public class LessonParser
{

    /**
     * Recognised types are the two mauthor kinds, minstructor_lesson, file and url_link; any other
     * type, or a null payload for a non-link type, returns an empty LessonMeta. optString fills
     * absent payload keys with empty strings.
     */
    private LessonMeta parseResourcePayload(JSONObject payload, String resourceType) {
        LessonMeta entry = new LessonMeta();
        if(payload != null) {
            if(resourceType.equals("mauthor_lesson") || resourceType.equals("mauthor_ebook")) {
                String fileId = payload.optString("package_id");
                String packageSize = payload.optString("package_size");
                String contentId = payload.optString("content_id");
                entry.setFileId(fileId);
                entry.setPackageSize(packageSize);
                entry.setContentId(contentId);
            } else if(resourceType.equals("minstructor_lesson")) {
                String iconHref = payload.optString("icon_href");
                String packageSize  = payload.optString("package_size");
                String packageUrl  = payload.optString("package_url");
                entry.setIconHref(iconHref);
                entry.setPackageSize(packageSize);
                entry.setPackageUrl(packageUrl);
            } else if(resourceType.equals("file")) {
                String name = payload.optString("name");
                String size  = payload.optString("size");
                String detectedType = payload.optString("detected_type");
                String contentType = payload.optString("content_type");
                String icon = payload.optString("icon");
                entry.setName(name);
                entry.setSize(size);
                entry.setDetectedType(detectedType);
                entry.setContentType(contentType);
                entry.setIcon(icon);
            } else if(resourceType.equals("url_link")) {
                String icon = payload.optString("icon");
                entry.setIcon(icon);
            }
        } else if(resourceType.equals("url_link")) {
            // links without a payload fall back to the default link icon
            String icon = "/media/img/collection/default_url_resource_icon.png";
            entry.setIcon(icon);
        }
        return entry;
    }

    /**
     * All three keys are required, so one bad chapter throws and no list is returned; chapters
     * keep array order and parent_id is stored as given.
     */
    public ArrayList<Chapter> parseChapters(JSONArray array) throws JSONException {
        ArrayList<Chapter> list = new ArrayList<>();
        int size = array.length();
        for(int i = 0; i < size; i++) {
            JSONObject node = array.getJSONObject(i);
            String id = node.getString("id");
            String title  = node.getString("title");
            String parentId = node.getString("parent_id");
            Chapter entry = new Chapter(id, title, parentId);
            list.add(entry);
        }

        return list;
    }

    public Course parseCourse(JSONObject root) throws JSONException {
        String id = root.getString("id");
        String title = root.getString("title");
        // icon_url is relative and is prefixed with the configured server URL, so "/img/a.png"
        // becomes the server URL followed by "/img/a.png".
        String icon = AppConfig.getServerUrl() + root.getString("icon_url");
        // original_id is optional and becomes null when absent.
        String parentId = root.optString("original_id", null);
        Course entry = new Course(id, title, icon, parentId);
        entry.setDescription(root.getString("description"));
        return entry;
    }

    public ArrayList<LessonResource> parseResources(JSONArray array) throws JSONException {
        ArrayList<LessonResource> list = new ArrayList<>();
        int size = array.length();
        for(int i = 0; i < size; i++) {
            JSONObject node = array.getJSONObject(i);
            String id   = node.getString("id");
            String resourceId   = node.getString("resource_id");
            String resourceUrl     = node.getString("resource_url");
            String type    = node.getString("resource_type");
            String lessonId = node.getString("lessonID");
            String iconUrl   = node.getString("icon_url");
            String parentChapter = node.getString("parent_chapter");
            String title = node.getString("title");
            String description = node.getString("description");
            // version is the only optional key of a resource; every other field here is required.
            String version = node.optString("version", null);
            String score  = node.getString("score");
            // the payload is a JSON object serialized into a string
            JSONObject payload = node.isNull("payload_text") ? null : new JSONObject(node.getString("payload_text"));
            LessonMeta model = parseResourcePayload(payload, type);
            LessonResource entry = new LessonResource();
            entry.setId(id);
            entry.setResourceId(resourceId);
            entry.setResourceUrl(resourceUrl);
            entry.setType(type);
            entry.setLessonId(lessonId);
            entry.setIconUrl(iconUrl);
            entry.setParentChapter(parentChapter);
            entry.setTitle(title);
            entry.setDescription(description);
            entry.setVersion(version);
            entry.setScore(score);
            entry.setModel(model);
            list.add(entry);
        }

        return list;
    }

    public LessonTable parseLessonFile(File f) throws JSONException {
        String content = FileUtils.readFileToString(f);
        JSONObject root = new JSONObject(content);
        Course course = parseCourse(root);
        ArrayList<Chapter> chapters = parseChapters(root.getJSONArray("chapters"));
        // Resources point at chapters only through the parent_chapter id string; no link between
        // the two lists is made here.
        ArrayList<LessonResource> resources = parseResources(root.getJSONArray("resources"));
        return new LessonTable(course, chapters, resources);
    }

}
