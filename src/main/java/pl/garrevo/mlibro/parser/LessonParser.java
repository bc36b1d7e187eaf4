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
     * Keys are chosen per resourceType. Unknown types give an empty LessonMeta, and optString
     * turns missing keys into "".
     */
    private LessonMeta parseResourcePayload(JSONObject payload, String resourceType) {
        LessonMeta entry = new LessonMeta();
        if(payload != null) {
            // Both mauthor types share one payload layout.
            if(resourceType.equals("mauthor_lesson") || resourceType.equals("mauthor_ebook")) {
                String fileId = payload.optString("package_id");
                String path = payload.optString("package_size");
                String value = payload.optString("content_id");
                entry.setFileId(fileId);
                entry.setPackageSize(path);
                entry.setContentId(value);
            } else if(resourceType.equals("minstructor_lesson")) {
                String localPath = payload.optString("icon_href");
                String path  = payload.optString("package_size");
                String format  = payload.optString("package_url");
                entry.setIconHref(localPath);
                entry.setPackageSize(path);
                entry.setPackageUrl(format);
            } else if(resourceType.equals("file")) {
                // Local names differ from their keys: "name" goes to the cover URL and "size" to
                // the download URL, as the setters show.
                String coverUrl = payload.optString("name");
                String downloadUrl  = payload.optString("size");
                String ignored = payload.optString("detected_type");
                String name = payload.optString("content_type");
                String streamUrl = payload.optString("icon");
                entry.setName(coverUrl);
                entry.setSize(downloadUrl);
                entry.setDetectedType(ignored);
                entry.setContentType(name);
                entry.setIcon(streamUrl);
            } else if(resourceType.equals("url_link")) {
                String streamUrl = payload.optString("icon");
                entry.setIcon(streamUrl);
            }
        } else if(resourceType.equals("url_link")) {
            // links without a payload fall back to the default link icon
            String streamUrl = "/media/img/collection/default_url_resource_icon.png";
            entry.setIcon(streamUrl);
        }
        return entry;
    }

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
        // As in the section list, the relative icon path is joined to the current server URL.
        String icon = AppConfig.getServerUrl() + root.getString("icon_url");
        // A missing "original_id" gives null rather than "".
        String parentId = root.optString("original_id", null);
        Course entry = new Course(id, title, icon, parentId);
        entry.setDescription(root.getString("description"));
        return entry;
    }

    /**
     * A bad resource throws and aborts the whole list.
     */
    public ArrayList<LessonResource> parseResources(JSONArray array) throws JSONException {
        ArrayList<LessonResource> list = new ArrayList<>();
        int size = array.length();
        for(int i = 0; i < size; i++) {
            JSONObject node = array.getJSONObject(i);
            String id   = node.getString("id");
            String courseId   = node.getString("resource_id");
            String lessonUrl     = node.getString("resource_url");
            String type    = node.getString("resource_type");
            String description = node.getString("lessonID");
            String iconUrl   = node.getString("icon_url");
            String previewPath = node.getString("parent_chapter");
            String author = node.getString("title");
            String fileName = node.getString("description");
            // "version" is optional and gives null when absent. Every other key here is required.
            String status = node.optString("version", null);
            String date  = node.getString("score");
            // the payload is a JSON object serialized into a string
            JSONObject payload = node.isNull("payload_text") ? null : new JSONObject(node.getString("payload_text"));
            LessonMeta model = parseResourcePayload(payload, type);
            LessonResource entry = new LessonResource();
            // The setters receive values whose local names differ, such as id into setId and
            // resource_id into setResourceId. The mapping must follow the setters, not the local names.
            entry.setId(id);
            entry.setResourceId(courseId);
            entry.setResourceUrl(lessonUrl);
            entry.setType(type);
            entry.setLessonId(description);
            entry.setIconUrl(iconUrl);
            entry.setParentChapter(previewPath);
            entry.setTitle(author);
            entry.setDescription(fileName);
            entry.setVersion(status);
            entry.setScore(date);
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
        ArrayList<LessonResource> resources = parseResources(root.getJSONArray("resources"));
        return new LessonTable(course, chapters, resources);
    }

}
