/*
 * Part of the stand-in for the content server: the server's own content, read from the plain
 * files under stubs/server (users, instances, sections, collections with their tables,
 * assignments, lesson archive folders, the player's files, files, media, the registration
 * page). "${server}" and "${server_alt}" in the JSON files become this server's two addresses
 * (127.0.0.1 and localhost, one per instance). Every released player version is zipped from the
 * one folder player/archive, with "${version}" in its files filled in.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

final class Content {

    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_.-]+");

    private final File dir;
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();
    private volatile String server = "";
    private volatile String serverAlt = "";

    Content(File dir) {
        this.dir = dir;
    }

    void setAddresses(String server, String serverAlt) {
        this.server = server;
        this.serverAlt = serverAlt;
    }

    /** True for a plain file or id name: no path separators, no "..". */
    static boolean isSafeName(String name) {
        return name != null && SAFE_NAME.matcher(name).matches() && !name.contains("..");
    }

    /** The parsed JSON file, with the server addresses filled in, or null when it is missing. */
    JsonElement json(String relativePath) throws IOException {
        File file = new File(dir, relativePath);
        if (!file.isFile()) {
            return null;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        text = text.replace("${server_alt}", serverAlt).replace("${server}", server);
        return JsonParser.parseString(text);
    }

    JsonObject user(String username) throws IOException {
        for (JsonElement element : json("users.json").getAsJsonArray()) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("username").getAsString().equals(username)) {
                return user;
            }
        }
        return null;
    }

    JsonArray instances() throws IOException {
        return json("instances.json").getAsJsonArray();
    }

    JsonArray sections() throws IOException {
        return json("sections.json").getAsJsonArray();
    }

    /** The collection (course) with its chapters and resources, or null. */
    JsonObject collection(String id) throws IOException {
        if (!isSafeName(id)) {
            return null;
        }
        JsonElement collection = json("collections/" + id + ".json");
        return collection == null ? null : collection.getAsJsonObject();
    }

    List<JsonObject> collections() throws IOException {
        List<JsonObject> list = new ArrayList<>();
        String[] names = new File(dir, "collections").list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (name.endsWith(".json")) {
                    list.add(collection(name.substring(0, name.length() - ".json".length())));
                }
            }
        }
        return list;
    }

    /** Assignments as kept on the server, with their "assigned_to" and "details" parts. */
    JsonArray assignments() throws IOException {
        return json("assignments.json").getAsJsonArray();
    }

    /** Releases of the player, newest first as listed. */
    JsonArray playerReleases() throws IOException {
        return json("player/releases.json").getAsJsonArray();
    }

    JsonObject banners() throws IOException {
        return json("mlibro/android/banners.json").getAsJsonObject();
    }

    /** The zipped lesson package, or null when there is no such package folder. */
    byte[] lessonArchive(String packageId) throws IOException {
        return isSafeName(packageId) ? zipOf(new File(new File(dir, "archives"), packageId), null) : null;
    }

    /** The zipped player of one version, or null when no release has that version. */
    byte[] playerArchive(String version) throws IOException {
        for (JsonElement release : playerReleases()) {
            if (release.getAsJsonObject().get("version").getAsString().equals(version)) {
                return zipOf(new File(new File(dir, "player"), "archive"), version);
            }
        }
        return null;
    }

    /** A file resource by name, or null. */
    File file(String name) {
        File file = new File(new File(dir, "files"), name);
        return isSafeName(name) && file.isFile() ? file : null;
    }

    /** The registration page, a plain form. */
    File registerPage() {
        return new File(dir, "user/custom_register.html");
    }

    /** A file below media/, by its path there, or null. */
    File media(String path) {
        for (String part : path.split("/")) {
            if (!isSafeName(part)) {
                return null;
            }
        }
        File file = new File(new File(dir, "media"), path);
        return file.isFile() ? file : null;
    }

    private byte[] zipOf(File folder, String version) throws IOException {
        if (!folder.isDirectory()) {
            return null;
        }
        String key = version == null ? folder.getPath() : folder.getPath() + "@" + version;
        byte[] zip = zips.get(key);
        if (zip == null) {
            zip = Packer.zipFolder(folder, version);
            zips.put(key, zip);
        }
        return zip;
    }
}
