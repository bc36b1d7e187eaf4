/*
 * Part of the stand-in for the content server: what the app sends, kept in files under the data
 * directory given at start (scores and states as the XML the app posts, assignment texts, states
 * and file lists as JSON, uploaded files, uploaded logs), so that a later read returns them.
 */
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

final class Store {

    /** Uploaded files are numbered from here on. */
    private static final long FIRST_UPLOAD_ID = 70001;

    private final File dir;

    Store(File dir) {
        this.dir = dir;
    }

    /** A stored text of the user, e.g. "scores/lessons/5001.xml", or null when none is stored. */
    synchronized String read(String username, String path) throws IOException {
        File file = new File(userDir(username), path);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    synchronized void write(String username, String path, String text) throws IOException {
        File file = new File(userDir(username), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps an uploaded file and gives its new id. */
    synchronized long saveUpload(String owner, String contentType, byte[] data) throws IOException {
        File uploads = new File(dir, "uploads");
        uploads.mkdirs();
        long id = FIRST_UPLOAD_ID;
        while (new File(uploads, id + ".properties").exists()) {
            id++;
        }
        Files.write(new File(uploads, id + ".bin").toPath(), data);
        Properties meta = new Properties();
        meta.setProperty("owner", owner);
        meta.setProperty("content_type", contentType == null ? "application/octet-stream" : contentType);
        meta.setProperty("size", String.valueOf(data.length));
        try (OutputStream out = new FileOutputStream(new File(uploads, id + ".properties"))) {
            meta.store(out, "uploaded file " + id);
        }
        return id;
    }

    /** Owner, content type and size of an uploaded file, or null for an unknown id. */
    synchronized Properties uploadInfo(String id) throws IOException {
        File file = new File(new File(dir, "uploads"), id + ".properties");
        if (!Content.isSafeName(id) || !file.isFile()) {
            return null;
        }
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            meta.load(in);
        }
        return meta;
    }

    synchronized byte[] uploadData(String id) throws IOException {
        return Files.readAllBytes(new File(new File(dir, "uploads"), id + ".bin").toPath());
    }

    /**
     * Counts the device as one of the user's (users/NAME/devices.txt, one a line): true when it is
     * known or added, false when the user already has limit devices.
     */
    synchronized boolean addDevice(String username, String device, int limit) throws IOException {
        String known = read(username, "devices.txt");
        List<String> devices = known == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(known.split("\n")));
        devices.remove("");
        if (devices.contains(device)) {
            return true;
        }
        if (devices.size() >= limit) {
            return false;
        }
        devices.add(device);
        write(username, "devices.txt", String.join("\n", devices) + "\n");
        return true;
    }

    /** Keeps an uploaded log and gives the file it went to. */
    synchronized File saveLog(byte[] data) throws IOException {
        File logs = new File(dir, "logs");
        logs.mkdirs();
        int n = 1;
        while (new File(logs, "log-" + n + ".txt").exists()) {
            n++;
        }
        File file = new File(logs, "log-" + n + ".txt");
        Files.write(file.toPath(), data);
        return file;
    }

    private File userDir(String username) {
        return new File(new File(dir, "users"), username);
    }
}
