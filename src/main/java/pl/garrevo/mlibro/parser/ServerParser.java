/*
 * Reads a JSON array of server entries into a LanguageCatalog of Source objects, one per element
 * in array order. parseServersFile parses the file and passes the array to parseServers, which
 * requires all five keys on every entry and throws on the first one missing.
 */
package pl.garrevo.mlibro.parser;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FileUtils;
import pl.garrevo.mlibro.model.LanguageCatalog;
import pl.garrevo.mlibro.model.Source;

public class ServerParser
{
    public ArrayList<Source> parseServers(JSONArray root) throws JSONException {
        ArrayList<Source> items = new ArrayList<>();
        int size = root.length();
        for(int i = 0; i < size; i++) {
            JSONObject node = root.getJSONObject(i);
            String name = node.getString("name");
            String address = node.getString("address");
            String api = node.getString("api");
            String language = node.getString("language");
            // The "graphics" value is stored as the source's label, and "language" as its language
            // code.
            String label = node.getString("graphics");
            Source entry = new Source(name, address, api);
            entry.setLanguageCode(language);
            entry.setLabel(label);
            items.add(entry);
        }
        return items;
    }

    public LanguageCatalog parseServersFile(File f) throws JSONException {
        String content = FileUtils.readFileToString(f);
        JSONArray array = new JSONArray(content);
        ArrayList<Source> list = parseServers(array);
        LanguageCatalog sourceList = new LanguageCatalog(list);
        return sourceList;
    }
}
