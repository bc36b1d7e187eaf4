package pl.garrevo.mlibro.data;

import org.json.JSONException;
import org.json.JSONObject;

import pl.garrevo.mlibro.model.LessonLink;

/**
 * Reads the text of a lesson QR code: a JSON object {"id", "slug"?, "title"?}. Any other text
 * gives null, and the caller shows it as it is.
 */
public class RecordParser {

    public LessonLink parse(String qrText) {
        if (qrText == null) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(qrText);
            String id = root.getString("id");
            String slug = root.optString("slug", null);
            String title = root.optString("title", id);
            return new LessonLink(id, slug, title);
        } catch (JSONException e) {
            return null;
        }
    }
}
