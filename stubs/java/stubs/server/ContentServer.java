/*
 * Stand-in for the mLibro content server the app talks to (API v1 XML under /api, API v2 JSON
 * under /api/v2, archives, files, banner, registration page), and for the fixed outside hosts
 * the app names: the player downloads host, the log upload host, the login test server and the
 * connectivity probe.
 * It answers from the plain files under stubs/server and keeps what the app sends under a data
 * directory given at start. It listens on a free port of 127.0.0.1.
 *
 * From a test:
 *     ContentServer server = new ContentServer(tempDir);   // content from stubs/server
 *     String url = server.start();                        // e.g. http://127.0.0.1:40123
 *     server.applyHostProperties();                       // points the app's fixed hosts here
 *     String secure = server.startSecure();               // also over HTTPS, for deep links
 *     HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
 *     ...
 *     server.stop();
 * Beside the app: run main (optional --port=N --data=DIR --content=DIR); it prints the URL and
 * the -D settings that point the app at it.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ContentServer {

    /** The app's default content server (AppConfig). */
    public static final String PROPERTY_SERVER = "mlibro.server";
    /** Where the app downloads a chosen player version from (PlayerUpdater). */
    public static final String PROPERTY_DOWNLOADS = "mlibro.downloads";
    /** Where the app uploads its logs (AppLogger). */
    public static final String PROPERTY_LOGS = "mlibro.logs";
    /** The server of the login check on the connection test screen (TestServerConnectionActivity). */
    public static final String PROPERTY_LOGIN_SERVER = "mlibro.login.server";
    /** The connectivity probe that must answer 204 (InternetChecker). */
    public static final String PROPERTY_CONNECTIVITY_CHECK = "mlibro.connectivity.check";
    /** Where the stand-in finds its content when not told otherwise; default stubs/server. */
    public static final String PROPERTY_CONTENT = "mlibro.stub.content";

    private static final String MIME_JSON = "application/json";
    private static final String MIME_XML = "text/xml; charset=utf-8";
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";

    private final Content content;
    private final Store store;
    private final Tokens tokens;
    private final File dataDir;
    private final int port;
    private final Map<String, String> uploadKeys = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private Http http;
    private String baseUrl;
    private Http https;

    /** Content from stubs/server, runtime data in dataDir, a free port. */
    public ContentServer(File dataDir) throws IOException {
        this(findContentDir(), dataDir, 0);
    }

    public ContentServer(File contentDir, File dataDir) throws IOException {
        this(contentDir, dataDir, 0);
    }

    /** Port 0 takes a free port. */
    public ContentServer(File contentDir, File dataDir, int port) throws IOException {
        if (!new File(contentDir, "users.json").isFile()) {
            throw new IOException("no content server data in " + contentDir);
        }
        dataDir.mkdirs();
        this.content = new Content(contentDir);
        this.store = new Store(dataDir);
        this.tokens = new Tokens(dataDir);
        this.dataDir = dataDir;
        this.port = port;
    }

    /** stubs/server, found from the working directory upwards, unless mlibro.stub.content says. */
    public static File findContentDir() {
        String configured = System.getProperty(PROPERTY_CONTENT);
        if (configured != null) {
            return new File(configured);
        }
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File candidate = new File(dir, "stubs/server");
            if (new File(candidate, "users.json").isFile()) {
                return candidate;
            }
        }
        throw new IllegalStateException("stubs/server not found; set -D" + PROPERTY_CONTENT + "=<dir>");
    }

    /** Starts listening (daemon threads) and gives the base URL, e.g. http://127.0.0.1:40123. */
    public synchronized String start() throws IOException {
        return start(true);
    }

    private String start(boolean daemon) throws IOException {
        if (http == null) {
            http = new Http(port);
            http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, daemon);
            int listening = http.getListeningPort();
            baseUrl = "http://127.0.0.1:" + listening;
            content.setAddresses(baseUrl, "http://localhost:" + listening);
        }
        return baseUrl;
    }

    /**
     * Also answers over HTTPS, on a second free port of 127.0.0.1 (the app's deep links name https
     * servers); gives e.g. https://127.0.0.1:40124. Its certificate is self-signed (see Tls): clients
     * trust it through trustingSocketFactory().
     */
    public synchronized String startSecure() throws IOException {
        if (https == null) {
            https = new Http(0);
            https.makeSecure(Tls.serverSocketFactory(dataDir), null);
            https.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        }
        return "https://127.0.0.1:" + https.getListeningPort();
    }

    /** An SSL socket factory that trusts this server's HTTPS certificate. */
    public javax.net.ssl.SSLSocketFactory trustingSocketFactory() throws IOException {
        return Tls.clientSocketFactory(dataDir);
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop();
            http = null;
        }
        if (https != null) {
            https.stop();
            https = null;
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public File getDataDir() {
        return dataDir;
    }

    /** The app's host settings (system property names) with the values that point at this server. */
    public Map<String, String> hostProperties() {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put(PROPERTY_SERVER, baseUrl);
        properties.put(PROPERTY_DOWNLOADS, baseUrl);
        properties.put(PROPERTY_LOGS, baseUrl);
        properties.put(PROPERTY_LOGIN_SERVER, baseUrl);
        properties.put(PROPERTY_CONNECTIVITY_CHECK, baseUrl + "/generate_204");
        return properties;
    }

    /** Sets the host properties in this JVM; call before the app's classes read them. */
    public void applyHostProperties() {
        for (Map.Entry<String, String> property : hostProperties().entrySet()) {
            System.setProperty(property.getKey(), property.getValue());
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        File data = null;
        File contentDir = null;
        for (String arg : args) {
            if (arg.startsWith("--port=")) {
                port = Integer.parseInt(arg.substring("--port=".length()));
            } else if (arg.startsWith("--data=")) {
                data = new File(arg.substring("--data=".length()));
            } else if (arg.startsWith("--content=")) {
                contentDir = new File(arg.substring("--content=".length()));
            } else {
                System.err.println("usage: ContentServer [--port=N] [--data=DIR] [--content=DIR]");
                System.exit(2);
            }
        }
        if (data == null) {
            data = Files.createTempDirectory("mlibro-server-data").toFile();
        }
        final ContentServer server = new ContentServer(contentDir != null ? contentDir : findContentDir(), data, port);
        String url = server.start(false);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        StringBuilder flags = new StringBuilder();
        for (Map.Entry<String, String> property : server.hostProperties().entrySet()) {
            flags.append(" -D").append(property.getKey()).append('=').append(property.getValue());
        }
        System.out.println("mLibro content server stand-in: " + url);
        System.out.println("data directory: " + data.getAbsolutePath());
        System.out.println("point the app at it with:" + flags);
    }

    // ---------------------------------------------------------------- HTTP

    private final class Http extends NanoHTTPD {
        Http(int port) {
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            return handle(session);
        }

        /**
         * NanoHTTPD's own default gzips an answer whose MIME type contains "text/" or "/json" when
         * the request accepts gzip; returning false here sends every answer, JSON and XML
         * included, without gzip.
         */
        @Override
        protected boolean useGzipWhenAccepted(Response response) {
            // Plain bodies with a known length, as the app's downloaders count bytes.
            return false;
        }
    }

    /** One request: method, path without trailing "/", lower-case headers, whole body. */
    private static final class Call {
        final Method method;
        final String path;
        final Map<String, String> headers;
        final byte[] body;

        Call(Method method, String path, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Ends a request with the given answer. */
    private static final class Failure extends RuntimeException {
        final Response response;

        Failure(Response response) {
            super(null, null, false, false);
            this.response = response;
        }
    }

    private Response handle(IHTTPSession session) {
        byte[] body;
        try {
            body = readBody(session);
        } catch (IOException e) {
            return detail(Status.BAD_REQUEST, "Could not read the request body.");
        }
        String path = session.getUri();
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Call call = new Call(session.getMethod(), path, session.getHeaders(), body);
        try {
            return route(call);
        } catch (Failure failure) {
            return failure.response;
        } catch (Exception e) {
            e.printStackTrace();
            return detail(Status.INTERNAL_ERROR, "Server error: " + e);
        }
    }

    private static byte[] readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        int size = length == null ? 0 : Integer.parseInt(length.trim());
        byte[] body = new byte[size];
        InputStream in = session.getInputStream();
        int read = 0;
        while (read < size) {
            int n = in.read(body, read, size - read);
            if (n < 0) {
                throw new IOException("body shorter than its Content-Length");
            }
            read += n;
        }
        return body;
    }

    private Response route(Call c) throws Exception {
        String p = c.path;
        Matcher m;

        // connectivity probe, log upload, player downloads by version
        if (p.equals("/generate_204")) {
            allow(c, Method.GET);
            return NanoHTTPD.newFixedLengthResponse(Status.NO_CONTENT, null, null, 0);
        }
        if (p.equals("/rest_upload.php")) {
            allow(c, Method.POST);
            File log = store.saveLog(c.body);
            return NanoHTTPD.newFixedLengthResponse(Status.OK, NanoHTTPD.MIME_PLAINTEXT, "OK " + log.getName());
        }
        if ((m = match("/([0-9][A-Za-z0-9._-]*)/icplayer\\.zip", p)) != null) {
            allow(c, Method.GET);
            return zip(content.playerArchive(m.group(1)));
        }

        // media, banner, files
        if (p.equals("/media/icplayer.zip")) {
            allow(c, Method.GET);
            return zip(content.playerArchive(latestPlayerRelease().get("version").getAsString()));
        }
        if (p.startsWith("/media/")) {
            allow(c, Method.GET);
            return file(content.media(p.substring("/media/".length())));
        }
        if ((m = match("/mlibro/android/(banner-large\\.png|banner\\.png)", p)) != null) {
            allow(c, Method.GET);
            return banner(m.group(1));
        }
        if (p.equals("/user/custom_register")) {
            allow(c, Method.GET);
            return file(content.registerPage());
        }
        if ((m = match("/files/([^/]+)", p)) != null) {
            allow(c, Method.GET);
            user(c);
            return file(content.file(m.group(1)));
        }
        if ((m = match("/file/serve/([^/]+)", p)) != null) {
            allow(c, Method.GET);
            return uploadedFile(user(c), m.group(1));
        }

        // API v1 (XML)
        if (p.equals("/api/instances")) {
            allow(c, Method.GET);
            return xml(Status.OK, instancesXml());
        }
        if (p.equals("/api/player")) {
            allow(c, Method.GET);
            return xml(Status.OK, playerXml());
        }
        if ((m = match("/api/file/serve/([^/]+)", p)) != null) {
            allow(c, Method.GET);
            checkDeviceLimit(c, user(c));
            return zip(content.lessonArchive(m.group(1)));
        }
        if ((m = match("/api/(lessons|ebooks|assignments)/(score|state)/(get|save)/([^/]+)", p)) != null) {
            return scoreOrState(c, m.group(1), m.group(2), m.group(3), m.group(4));
        }
        if ((m = match("/api/courses/([^/]+)/(lessons|ebooks)", p)) != null) {
            allow(c, Method.GET);
            return xml(Status.OK, courseScoresXml(user(c), m.group(1), m.group(2)));
        }

        // API v2 (JSON)
        if (p.equals("/api/v2/jwt/obtain-token")) {
            allow(c, Method.POST);
            return obtainToken(c);
        }
        if (p.equals("/api/v2/jwt/get_by_refresh")) {
            allow(c, Method.POST);
            return refreshToken(c);
        }
        if (p.equals("/api/v2/user/profile")) {
            allow(c, Method.GET);
            return json(Status.OK, profile(user(c)));
        }
        if (p.equals("/api/v2/mlibro/default_server")) {
            allow(c, Method.GET);
            return json(Status.OK, content.instances());
        }
        if (p.equals("/api/v2/my_content/collections/sections")) {
            allow(c, Method.GET);
            return json(Status.OK, sections(user(c)));
        }
        if ((m = match("/api/v2/my_content/collections/([^/]+)/version", p)) != null) {
            allow(c, Method.GET);
            return json(Status.OK, collectionVersion(user(c), m.group(1)));
        }
        if ((m = match("/api/v2/my_content/resources/([^/]+)/redirection", p)) != null) {
            allow(c, Method.GET);
            user(c);
            return json(Status.OK, redirection(m.group(1)));
        }
        if (p.equals("/api/v2/assignments/received")) {
            allow(c, Method.GET);
            return json(Status.OK, receivedAssignments(user(c)));
        }
        if ((m = match("/api/v2/assignments/individual/([^/]+)", p)) != null) {
            allow(c, Method.GET);
            return json(Status.OK, assignmentDetails(user(c), m.group(1)));
        }
        if ((m = match("/api/v2/assignments/(text|state|files)/([^/]+)", p)) != null) {
            allow(c, Method.GET, Method.POST, Method.PUT, Method.PATCH);
            return assignmentPart(c, user(c), m.group(1), m.group(2));
        }
        if (p.equals("/api/v2/file/upload")) {
            allow(c, Method.GET);
            return uploadUrl(c, user(c));
        }
        if ((m = match("/api/v2/file/upload/([^/]+)", p)) != null) {
            allow(c, Method.POST);
            return upload(c, user(c), m.group(1));
        }
        return detail(Status.NOT_FOUND, "Not found.");
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    /** HEAD counts as GET. */
    private static void allow(Call c, Method... methods) {
        Method method = c.method == Method.HEAD ? Method.GET : c.method;
        if (!Arrays.asList(methods).contains(method)) {
            throw new Failure(detail(Status.METHOD_NOT_ALLOWED, "Method \"" + c.method + "\" not allowed."));
        }
    }

    // ---------------------------------------------------------------- auth

    /** The signed-in user of the call ("Authorization: JWT <token>"), or a 401 answer. */
    private String user(Call c) throws IOException {
        String header = c.headers.get("authorization");
        String[] parts = header == null ? new String[0] : header.trim().split("\\s+");
        if (parts.length == 0 || !parts[0].equalsIgnoreCase("JWT")) {
            throw unauthorized("Authentication credentials were not provided.");
        }
        if (parts.length != 2) {
            throw unauthorized("Invalid Authorization header. No credentials provided.");
        }
        String username;
        try {
            username = tokens.verify(parts[1]);
        } catch (Tokens.Refused refused) {
            throw unauthorized(refused.getMessage());
        }
        if (content.user(username) == null) {
            throw unauthorized("Invalid signature.");
        }
        return username;
    }

    private static Failure unauthorized(String message) {
        Response response = detail(Status.UNAUTHORIZED, message);
        response.addHeader("WWW-Authenticate", "JWT realm=\"api\"");
        return new Failure(response);
    }

    private Response obtainToken(Call c) throws IOException {
        JsonObject body = jsonBody(c);
        JsonObject missing = new JsonObject();
        for (String field : new String[] {"username", "password"}) {
            if (!body.has(field) || body.get(field).isJsonNull() || body.get(field).getAsString().isEmpty()) {
                missing.add(field, list("This field is required."));
            }
        }
        if (missing.size() > 0) {
            return json(Status.BAD_REQUEST, missing);
        }
        JsonObject user = content.user(body.get("username").getAsString());
        if (user == null || !user.get("password").getAsString().equals(body.get("password").getAsString())) {
            JsonObject refused = new JsonObject();
            refused.add("non_field_errors", list("Unable to log in with provided credentials."));
            return json(Status.BAD_REQUEST, refused);
        }
        JsonObject answer = new JsonObject();
        String refresh = tokens.newRefreshToken(user.get("username").getAsString());
        answer.addProperty("token", tokens.issue(user, refresh));
        answer.addProperty("refresh_token", refresh);
        return json(Status.OK, answer);
    }

    private Response refreshToken(Call c) throws IOException {
        JsonObject body = jsonBody(c);
        String refresh = body.has("refresh_token") && !body.get("refresh_token").isJsonNull()
                ? body.get("refresh_token").getAsString() : null;
        String username = tokens.userOfRefreshToken(refresh);
        JsonObject user = username == null ? null : content.user(username);
        if (user == null) {
            JsonObject refused = new JsonObject();
            refused.add("non_field_errors", list("Refresh token is invalid."));
            return json(Status.BAD_REQUEST, refused);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("token", tokens.issue(user, refresh));
        answer.addProperty("refresh_token", refresh);
        return json(Status.OK, answer);
    }

    private JsonObject profile(String username) throws IOException {
        JsonObject user = content.user(username);
        JsonObject profile = new JsonObject();
        profile.add("profile_type", user.get("profile_type"));
        for (String field : new String[] {"username", "first_name", "last_name", "email"}) {
            profile.add(field, user.get(field));
        }
        return profile;
    }

    /**
     * A lesson package goes to at most "device_limit" devices of a user that has one in users.json;
     * a device is a login (its refresh token), and further devices get 403.
     */
    private void checkDeviceLimit(Call c, String username) throws IOException {
        JsonObject user = content.user(username);
        if (user.has("device_limit")) {
            String device = tokens.deviceOf(c.headers.get("authorization").trim().split("\\s+")[1]);
            if (!store.addDevice(username, device, user.get("device_limit").getAsInt())) {
                throw new Failure(detail(Status.FORBIDDEN, "The device limit of this account has been reached."));
            }
        }
    }

    // ---------------------------------------------------------------- instances, player, banner

    private String instancesXml() throws IOException {
        StringBuilder xml = new StringBuilder(XML_HEADER).append("<instances>");
        for (JsonElement element : content.instances()) {
            JsonObject instance = element.getAsJsonObject();
            xml.append("<instance");
            for (String field : new String[] {"name", "address", "api", "language", "graphics"}) {
                xml.append(' ').append(field).append("=\"").append(attr(instance.get(field).getAsString())).append('"');
            }
            xml.append("/>");
        }
        return xml.append("</instances>").toString();
    }

    /** The release with the latest date. */
    private JsonObject latestPlayerRelease() throws IOException {
        JsonObject latest = null;
        for (JsonElement element : content.playerReleases()) {
            JsonObject release = element.getAsJsonObject();
            if (latest == null || release.get("date").getAsString().compareTo(latest.get("date").getAsString()) > 0) {
                latest = release;
            }
        }
        return latest;
    }

    private String playerXml() throws IOException {
        JsonObject latest = latestPlayerRelease();
        StringBuilder xml = new StringBuilder(XML_HEADER).append("<player>");
        xml.append("<latest version=\"").append(attr(latest.get("version").getAsString()))
                .append("\" date=\"").append(attr(latest.get("date").getAsString())).append("\"/>");
        xml.append("<releases>");
        for (JsonElement element : content.playerReleases()) {
            JsonObject release = element.getAsJsonObject();
            xml.append("<release version=\"").append(attr(release.get("version").getAsString()))
                    .append("\" date=\"").append(attr(release.get("date").getAsString())).append("\"/>");
        }
        return xml.append("</releases></player>").toString();
    }

    private Response banner(String name) throws IOException {
        JsonObject banners = content.banners();
        JsonArray size = banners.getAsJsonObject("sizes").getAsJsonArray(name);
        byte[] png = Packer.banner(size.get(0).getAsInt(), size.get(1).getAsInt(),
                colour(banners.get("color").getAsString()), colour(banners.get("band").getAsString()));
        return bytes(Status.OK, "image/png", png);
    }

    private static int colour(String hex) {
        return Integer.parseInt(hex.substring(1), 16);
    }

    // ---------------------------------------------------------------- collections

    /**
     * The sections with the user's collections: all of them, unless the user's entry in users.json
     * lists its "collections"; a section left with none of them is left out.
     */
    private JsonArray sections(String username) throws IOException {
        JsonObject user = content.user(username);
        JsonArray own = user.has("collections") ? user.getAsJsonArray("collections") : null;
        JsonArray sections = new JsonArray();
        for (JsonElement element : content.sections()) {
            JsonObject section = element.getAsJsonObject();
            JsonArray collections = new JsonArray();
            for (JsonElement id : section.getAsJsonArray("collections")) {
                JsonObject collection = own == null || own.contains(id) ? content.collection(id.getAsString()) : null;
                if (collection != null) {
                    JsonObject summary = new JsonObject();
                    for (String field : new String[] {"id", "title", "icon_url", "original_id", "description", "publisher", "owner"}) {
                        if (collection.has(field)) {
                            summary.add(field, collection.get(field));
                        }
                    }
                    collections.add(summary);
                }
            }
            JsonObject out = new JsonObject();
            out.add("title", section.get("title"));
            out.add("collections", collections);
            if (own == null || collections.size() > 0) {
                sections.add(out);
            }
        }
        return sections;
    }

    /** The course table; payloads go out as JSON text, scores are the user's stored ones. */
    private JsonObject collectionVersion(String username, String id) throws IOException {
        JsonObject collection = content.collection(id);
        if (collection == null) {
            throw new Failure(detail(Status.NOT_FOUND, "Not found."));
        }
        JsonObject out = new JsonObject();
        for (String field : new String[] {"id", "title", "icon_url", "original_id", "description", "chapters"}) {
            if (collection.has(field)) {
                out.add(field, collection.get(field));
            }
        }
        JsonArray resources = new JsonArray();
        for (JsonElement element : collection.getAsJsonArray("resources")) {
            JsonObject resource = element.getAsJsonObject();
            JsonObject r = new JsonObject();
            for (Map.Entry<String, JsonElement> field : resource.entrySet()) {
                if (!field.getKey().equals("payload")) {
                    r.add(field.getKey(), field.getValue());
                }
            }
            String type = resource.get("resource_type").getAsString();
            String kind = scoreKind(type);
            Map<String, String> score = kind == null ? null : storedScore(username, kind, resource.get("resource_id").getAsString());
            r.addProperty("score", score != null ? score.get("score") : "0");
            r.add("payload_text", payloadText(resource, type));
            resources.add(r);
        }
        out.add("resources", resources);
        return out;
    }

    /**
     * Where a lesson's cross-resource link (its path names this address) leads: {"redirection_url"}
     * of the resource with that resource_id, made absolute on this server when it is a path.
     */
    private JsonObject redirection(String resourceId) throws IOException {
        for (JsonObject collection : content.collections()) {
            for (JsonElement element : collection.getAsJsonArray("resources")) {
                JsonObject resource = element.getAsJsonObject();
                if (resource.get("resource_id").getAsString().equals(resourceId)) {
                    String url = resource.get("resource_url").getAsString();
                    JsonObject out = new JsonObject();
                    out.addProperty("redirection_url", url.startsWith("/") ? baseUrl + url : url);
                    return out;
                }
            }
        }
        throw new Failure(detail(Status.NOT_FOUND, "Not found."));
    }

    /** "lessons" or "ebooks" for resource types that carry a score, else null. */
    private static String scoreKind(String resourceType) {
        if (resourceType.equals("mauthor_lesson") || resourceType.equals("minstructor_lesson")) {
            return "lessons";
        }
        return resourceType.equals("mauthor_ebook") ? "ebooks" : null;
    }

    /** The payload as JSON text, with the package and file sizes measured. */
    private JsonElement payloadText(JsonObject resource, String type) throws IOException {
        if (!resource.has("payload")) {
            return JsonNull.INSTANCE;
        }
        JsonObject payload = resource.getAsJsonObject("payload").deepCopy();
        if ((type.equals("mauthor_lesson") || type.equals("mauthor_ebook")) && !payload.has("package_size")) {
            byte[] zip = content.lessonArchive(payload.get("package_id").getAsString());
            payload.addProperty("package_size", String.valueOf(zip == null ? 0 : zip.length));
        }
        if (type.equals("file") && !payload.has("size")) {
            File file = content.file(payload.get("name").getAsString());
            payload.addProperty("size", String.valueOf(file == null ? 0 : file.length()));
        }
        return new JsonPrimitive(payload.toString());
    }

    /** Size of the zipped package of a lesson (by resource_id), 0 when it has none. */
    private long lessonPackageSize(String lessonId) throws IOException {
        for (JsonObject collection : content.collections()) {
            for (JsonElement element : collection.getAsJsonArray("resources")) {
                JsonObject resource = element.getAsJsonObject();
                if (resource.get("resource_id").getAsString().equals(lessonId) && resource.has("payload")
                        && resource.getAsJsonObject("payload").has("package_id")) {
                    byte[] zip = content.lessonArchive(resource.getAsJsonObject("payload").get("package_id").getAsString());
                    return zip == null ? 0 : zip.length;
                }
            }
        }
        return 0;
    }

    /** resource_id and version of every scored item of the kind, over all collections. */
    private Map<String, String> itemVersions(String kind) throws IOException {
        Map<String, String> items = new LinkedHashMap<>();
        for (JsonObject collection : content.collections()) {
            for (JsonElement element : collection.getAsJsonArray("resources")) {
                JsonObject resource = element.getAsJsonObject();
                if (kind.equals(scoreKind(resource.get("resource_type").getAsString()))) {
                    items.put(resource.get("resource_id").getAsString(),
                            resource.has("version") ? resource.get("version").getAsString() : "");
                }
            }
        }
        return items;
    }

    // ---------------------------------------------------------------- scores and states (XML)

    private Response scoreOrState(Call c, String kind, String what, String action, String id) throws Exception {
        allow(c, action.equals("get") ? new Method[] {Method.GET} : new Method[] {Method.POST, Method.PUT});
        String username = user(c);
        String version = knownItemVersion(username, kind, id);
        if (version == null) {
            return xml(Status.NOT_FOUND, XML_HEADER + "<error>Not found.</error>");
        }
        String tag = kind.substring(0, kind.length() - 1);
        String path = what + "s/" + kind + "/" + id + ".xml";
        if (action.equals("get")) {
            String stored = store.read(username, path);
            return xml(Status.OK, stored != null ? stored : emptyRecord(what, tag, id, version));
        }
        String text = c.bodyText();
        Element root;
        try {
            root = parseXml(text).getDocumentElement();
        } catch (Exception e) {
            return xml(Status.BAD_REQUEST, XML_HEADER + "<error>" + attr("Malformed XML: " + e.getMessage()) + "</error>");
        }
        String problem = null;
        if (!root.getTagName().equals(tag)) {
            problem = "Expected a <" + tag + "> element.";
        } else if (!id.equals(root.getAttribute("id"))) {
            problem = "The id " + root.getAttribute("id") + " does not match the address.";
        } else if (what.equals("state") && root.getElementsByTagName("state").getLength() == 0) {
            problem = "A <state> element is required.";
        } else if (what.equals("score") && !root.hasAttribute("score")) {
            problem = "The score attribute is required.";
        }
        if (problem != null) {
            return xml(Status.BAD_REQUEST, XML_HEADER + "<error>" + attr(problem) + "</error>");
        }
        store.write(username, path, text);
        return xml(Status.OK, text);
    }

    /** The version of a lesson, ebook or (the user's) assignment, "" when it has none; null if unknown. */
    private String knownItemVersion(String username, String kind, String id) throws IOException {
        if (kind.equals("assignments")) {
            JsonObject assignment = assignment(username, id);
            return assignment == null ? null
                    : assignment.has("lesson_version") ? assignment.get("lesson_version").getAsString() : "";
        }
        return itemVersions(kind).get(id);
    }

    /** What a read gives before anything was saved: the item with nothing done. */
    private static String emptyRecord(String what, String tag, String id, String version) {
        if (what.equals("score")) {
            return XML_HEADER + "<" + tag + " id=\"" + attr(id) + "\" score=\"0\" errors-count=\"0\" checks-count=\"0\""
                    + " mistake-count=\"0\" modified-date=\"\" version=\"" + attr(version) + "\" time=\"0\"></" + tag + ">";
        }
        return XML_HEADER + "<" + tag + " id=\"" + attr(id) + "\" version=\"" + attr(version) + "\" modified-date=\"\">"
                + "<state version=\"" + attr(version) + "\"><![CDATA[]]></state></" + tag + ">";
    }

    /** Attributes of the user's stored score of an item, or null when none is stored. */
    private Map<String, String> storedScore(String username, String kind, String id) throws IOException {
        Element root = storedScoreElement(username, kind, id);
        if (root == null) {
            return null;
        }
        Map<String, String> score = new LinkedHashMap<>();
        for (String name : new String[] {"score", "errors-count", "checks-count", "mistake-count", "time"}) {
            score.put(name, root.getAttribute(name));
        }
        return score;
    }

    private Element storedScoreElement(String username, String kind, String id) throws IOException {
        String stored = store.read(username, "scores/" + kind + "/" + id + ".xml");
        if (stored == null) {
            return null;
        }
        try {
            return parseXml(stored).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private String courseScoresXml(String username, String courseId, String kind) throws IOException {
        JsonObject collection = content.collection(courseId);
        if (collection == null) {
            throw new Failure(xml(Status.NOT_FOUND, XML_HEADER + "<error>Not found.</error>"));
        }
        String tag = kind.substring(0, kind.length() - 1);
        StringBuilder xml = new StringBuilder(XML_HEADER).append('<').append(kind).append('>');
        for (JsonElement element : collection.getAsJsonArray("resources")) {
            JsonObject resource = element.getAsJsonObject();
            if (!kind.equals(scoreKind(resource.get("resource_type").getAsString()))) {
                continue;
            }
            String id = resource.get("resource_id").getAsString();
            Map<String, String> score = storedScore(username, kind, id);
            xml.append('<').append(tag).append(" id=\"").append(attr(id)).append("\"><score");
            for (String name : new String[] {"score", "errors-count", "checks-count", "mistake-count"}) {
                String value = score == null || score.get(name).isEmpty() ? "0" : score.get(name);
                xml.append(' ').append(name).append("=\"").append(attr(value)).append('"');
            }
            xml.append("/></").append(tag).append('>');
        }
        return xml.append("</").append(kind).append('>').toString();
    }

    // ---------------------------------------------------------------- assignments (JSON)

    /** The assignment if it is given to the user, else null. */
    private JsonObject assignment(String username, String id) throws IOException {
        for (JsonElement element : content.assignments()) {
            JsonObject assignment = element.getAsJsonObject();
            if (assignment.get("assignment_id").getAsString().equals(id)
                    && assignment.getAsJsonArray("assigned_to").contains(new JsonPrimitive(username))) {
                return assignment;
            }
        }
        return null;
    }

    private JsonObject receivedAssignments(String username) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonElement element : content.assignments()) {
            JsonObject assignment = element.getAsJsonObject();
            if (!assignment.getAsJsonArray("assigned_to").contains(new JsonPrimitive(username))) {
                continue;
            }
            String id = assignment.get("assignment_id").getAsString();
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> field : assignment.entrySet()) {
                if (!field.getKey().equals("assigned_to") && !field.getKey().equals("details")) {
                    out.add(field.getKey(), field.getValue());
                }
            }
            if (!out.has("lesson_size")) {
                out.addProperty("lesson_size", String.valueOf(lessonPackageSize(assignment.get("lesson_id").getAsString())));
            }
            out.add("state", storedPart(username, id, "state", assignment.get("state")));
            Map<String, String> score = storedScore(username, "assignments", id);
            out.addProperty("api_score", score != null && !score.get("score").isEmpty() ? score.get("score") : "0");
            out.addProperty("errors_count", String.valueOf(number(score, "errors-count")));
            out.addProperty("checks_count", String.valueOf(number(score, "checks-count")));
            out.addProperty("mistake_count", String.valueOf(number(score, "mistake-count")));
            list.add(out);
        }
        JsonObject answer = new JsonObject();
        answer.add("assignments", list);
        return answer;
    }

    private JsonObject assignmentDetails(String username, String id) throws IOException {
        JsonObject assignment = assignment(username, id);
        if (assignment == null) {
            throw new Failure(detail(Status.NOT_FOUND, "Not found."));
        }
        JsonObject details = assignment.has("details") ? assignment.getAsJsonObject("details") : new JsonObject();
        JsonObject out = new JsonObject();
        out.add("id", id.matches("[0-9]+") ? new JsonPrimitive(Long.parseLong(id)) : new JsonPrimitive(id));
        out.add("text", storedPart(username, id, "text", new JsonPrimitive("")));
        out.add("files", storedPart(username, id, "files", new JsonArray()));
        out.add("external_resources", details.has("external_resources") ? details.get("external_resources") : new JsonArray());
        out.add("score", assignmentScore(username, id));
        return out;
    }

    /** The stored score of an assignment in the details' shape, pages as JSON text. */
    private JsonObject assignmentScore(String username, String id) throws IOException {
        Element root = storedScoreElement(username, "assignments", id);
        Map<String, String> score = storedScore(username, "assignments", id);
        JsonObject out = new JsonObject();
        out.addProperty("score", score != null && !score.get("score").isEmpty() ? score.get("score") : "0");
        out.addProperty("errors_count", number(score, "errors-count"));
        out.addProperty("checks_count", number(score, "checks-count"));
        out.addProperty("mistake_count", number(score, "mistake-count"));
        out.addProperty("total_time", score != null && !score.get("time").isEmpty() ? score.get("time") : "0");
        JsonArray pages = new JsonArray();
        if (root != null) {
            NodeList list = root.getElementsByTagName("page");
            for (int i = 0; i < list.getLength(); i++) {
                Element page = (Element) list.item(i);
                JsonObject p = new JsonObject();
                p.addProperty("page_number", integer(page.getAttribute("number"), i + 1));
                p.addProperty("page_name", page.getAttribute("name"));
                p.addProperty("percent_score", percent(page.getAttribute("score")));
                p.addProperty("errors_count", integer(page.getAttribute("errors-count"), 0));
                p.addProperty("checks_count", integer(page.getAttribute("checks-count"), 0));
                p.addProperty("mistake_count", integer(page.getAttribute("mistake-count"), 0));
                p.addProperty("time", integer(page.getAttribute("time"), 0));
                pages.add(p);
            }
        }
        out.addProperty("paginated_score", pages.toString());
        return out;
    }

    /** GET gives the stored part; POST, PUT and PATCH check and store it. */
    private Response assignmentPart(Call c, String username, String part, String id) throws IOException {
        JsonObject assignment = assignment(username, id);
        if (assignment == null) {
            return detail(Status.NOT_FOUND, "Not found.");
        }
        if (c.method == Method.GET || c.method == Method.HEAD) {
            JsonElement fallback = part.equals("state") ? assignment.get("state")
                    : part.equals("text") ? new JsonPrimitive("") : new JsonArray();
            JsonObject answer = new JsonObject();
            answer.add(part, storedPart(username, id, part, fallback));
            return json(Status.OK, answer);
        }
        JsonObject body = jsonBody(c);
        JsonElement value = body.get(part);
        JsonObject errors = new JsonObject();
        if (value == null || value.isJsonNull()) {
            errors.add(part, list("This field is required."));
        } else if (part.equals("state")) {
            if (!value.isJsonPrimitive() || !value.getAsString().matches("[1-5]")) {
                errors.add(part, list("\"" + (value.isJsonPrimitive() ? value.getAsString() : value.toString()) + "\" is not a valid choice."));
            }
        } else if (part.equals("text")) {
            if (!value.isJsonPrimitive()) {
                errors.add(part, list("Not a valid string."));
            }
        } else {
            JsonArray files = new JsonArray();
            if (!value.isJsonArray()) {
                errors.add(part, list("Expected a list of items."));
            } else {
                for (JsonElement element : value.getAsJsonArray()) {
                    JsonObject file = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
                    String fileId = file.has("id") && file.get("id").isJsonPrimitive() ? file.get("id").getAsString() : "";
                    Properties info = store.uploadInfo(fileId);
                    if (info == null || !username.equals(info.getProperty("owner"))) {
                        errors.add(part, list("Unknown file id \"" + fileId + "\"."));
                        break;
                    }
                    JsonObject stored = new JsonObject();
                    stored.addProperty("id", "/file/serve/" + fileId);
                    stored.addProperty("file_id", Long.parseLong(fileId));
                    stored.addProperty("name", file.has("name") ? file.get("name").getAsString() : fileId);
                    files.add(stored);
                }
            }
            value = files;
        }
        if (errors.size() > 0) {
            return json(Status.BAD_REQUEST, errors);
        }
        store.write(username, "assignments/" + id + "/" + part + ".json", value.toString());
        JsonObject answer = new JsonObject();
        answer.add(part, value);
        return json(Status.OK, answer);
    }

    /** A stored text, state or file list of an assignment, else the fallback. */
    private JsonElement storedPart(String username, String id, String part, JsonElement fallback) throws IOException {
        String stored = store.read(username, "assignments/" + id + "/" + part + ".json");
        return stored != null ? JsonParser.parseString(stored) : fallback;
    }

    // ---------------------------------------------------------------- uploads

    private Response uploadUrl(Call c, String username) {
        byte[] key = new byte[12];
        random.nextBytes(key);
        StringBuilder hex = new StringBuilder();
        for (byte b : key) {
            hex.append(String.format("%02x", b & 0xff));
        }
        uploadKeys.put(hex.toString(), username);
        String host = c.headers.get("host");
        JsonObject answer = new JsonObject();
        answer.addProperty("upload_url", (host != null ? "http://" + host : baseUrl) + "/api/v2/file/upload/" + hex);
        return json(Status.OK, answer);
    }

    /** A multipart POST to an upload URL given to the same user; each URL takes one file. */
    private Response upload(Call c, String username, String key) throws IOException {
        if (!username.equals(uploadKeys.get(key))) {
            return detail(Status.NOT_FOUND, "Not found.");
        }
        String[] part = filePart(c.body, c.headers.get("content-type"));
        if (part == null) {
            JsonObject errors = new JsonObject();
            errors.add("file", list("No file was submitted."));
            return json(Status.BAD_REQUEST, errors);
        }
        uploadKeys.remove(key);
        String type = part[0] == null || part[0].equals("null") ? null : part[0];
        long id = store.saveUpload(username, type, part[1].getBytes(StandardCharsets.ISO_8859_1));
        JsonObject answer = new JsonObject();
        answer.addProperty("uploaded_file_id", id);
        return json(Status.OK, answer);
    }

    /**
     * The "file" part of a multipart body as {content type, data as ISO-8859-1 text}, or null.
     * Lines may end with "\n" (as the app writes them) or "\r\n".
     */
    private static String[] filePart(byte[] body, String contentType) {
        Matcher boundary = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (boundary == null || !boundary.find()) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int pos = start + delimiter.length();
            if (text.startsWith("--", pos)) {
                return null;
            }
            boolean crlf = text.startsWith("\r\n", pos);
            pos = text.indexOf('\n', pos) + 1;
            String type = null;
            String name = null;
            while (pos > 0) {
                int end = text.indexOf('\n', pos);
                if (end < 0) {
                    return null;
                }
                String line = text.substring(pos, end).trim();
                pos = end + 1;
                if (line.isEmpty()) {
                    break;
                }
                String lower = line.toLowerCase();
                if (lower.startsWith("content-type:")) {
                    type = line.substring("content-type:".length()).trim();
                } else if (lower.startsWith("content-disposition:")) {
                    Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(line);
                    name = n.find() ? n.group(1) : null;
                }
            }
            int next = text.indexOf(delimiter, pos);
            if (pos <= 0 || next < 0) {
                return null;
            }
            int end = next;
            if (end > pos && text.charAt(end - 1) == '\n') {
                end--;
            }
            if (crlf && end > pos && text.charAt(end - 1) == '\r') {
                end--;
            }
            if ("file".equals(name)) {
                return new String[] {type, text.substring(pos, end)};
            }
            start = next;
        }
        return null;
    }

    private Response uploadedFile(String username, String id) throws IOException {
        Properties info = store.uploadInfo(id);
        if (info == null || !username.equals(info.getProperty("owner"))) {
            return detail(Status.NOT_FOUND, "Not found.");
        }
        return bytes(Status.OK, info.getProperty("content_type"), store.uploadData(id));
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject jsonBody(Call c) {
        try {
            JsonElement body = JsonParser.parseString(c.bodyText());
            if (body.isJsonObject()) {
                return body.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // answered below
        }
        throw new Failure(detail(Status.BAD_REQUEST, "JSON parse error - expected a JSON object."));
    }

    private static Document parseXml(String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }

    private static JsonArray list(String message) {
        JsonArray array = new JsonArray();
        array.add(message);
        return array;
    }

    private static int number(Map<String, String> score, String name) {
        return score == null ? 0 : integer(score.get(name), 0);
    }

    private static int integer(String value, int fallback) {
        try {
            return Math.round(Float.parseFloat(value.replace(',', '.')));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** A page score given as a fraction ("0.5") or a percentage ("50"), as a percentage. */
    private static int percent(String value) {
        try {
            float score = Float.parseFloat(value.replace(',', '.'));
            return Math.round(score <= 1f ? score * 100f : score);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String attr(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Response detail(Status status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("detail", message);
        return json(status, body);
    }

    private static Response json(Status status, JsonElement body) {
        return bytes(status, MIME_JSON, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Response xml(Status status, String body) {
        return bytes(status, MIME_XML, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Response zip(byte[] zip) {
        return zip == null ? detail(Status.NOT_FOUND, "Not found.") : bytes(Status.OK, "application/zip", zip);
    }

    private static Response file(File file) throws IOException {
        if (file == null) {
            return detail(Status.NOT_FOUND, "Not found.");
        }
        String type = file.getName().endsWith(".svg") ? "image/svg+xml" : NanoHTTPD.getMimeTypeForFile(file.getName());
        return bytes(Status.OK, type, Files.readAllBytes(file.toPath()));
    }

    private static Response bytes(Status status, String mime, byte[] data) {
        return NanoHTTPD.newFixedLengthResponse(status, mime, new ByteArrayInputStream(data), data.length);
    }
}
