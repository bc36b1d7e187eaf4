/*
 * Part of the stand-in for the content server: builds the binary answers from plain files, so no
 * binary is kept in the repository. Lesson and player archives are zipped from their folders
 * under stubs/server (one folder for every player version), and the banner PNG is painted from the colours in its JSON description.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Packer {

    /** Entries get this fixed time, so the same folder always gives the same bytes. */
    private static final long ENTRY_TIME = 1704067200000L; // 2024-01-01

    private Packer() {
    }

    /**
     * Zips the content of a folder; entry names are relative to it, folders end with "/". With a
     * version (a player's), "${version}" in the files' text becomes it; without, bytes go as read.
     */
    static byte[] zipFolder(File folder, String version) throws IOException {
        List<String> names = new ArrayList<>();
        collect(folder, "", names);
        Collections.sort(names);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(ENTRY_TIME);
                zip.putNextEntry(entry);
                if (!name.endsWith("/")) {
                    byte[] data = Files.readAllBytes(new File(folder, name).toPath());
                    if (version != null) {
                        data = new String(data, StandardCharsets.UTF_8).replace("${version}", version)
                                .getBytes(StandardCharsets.UTF_8);
                    }
                    zip.write(data);
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void collect(File dir, String prefix, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                names.add(prefix + file.getName() + "/");
                collect(file, prefix + file.getName() + "/", names);
            } else {
                names.add(prefix + file.getName());
            }
        }
    }

    /** An RGB PNG filled with the background colour and a band along its bottom sixth. */
    static byte[] banner(int width, int height, int background, int band) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        int bandStart = height - Math.max(1, height / 6);
        for (int y = 0; y < height; y++) {
            raw.write(0); // filter type: none
            int rgb = y >= bandStart ? band : background;
            for (int x = 0; x < width; x++) {
                raw.write((rgb >> 16) & 0xff);
                raw.write((rgb >> 8) & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            raw.writeTo(deflater);
        }

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(width);
        ihdr.writeInt(height);
        ihdr.writeByte(8); // bit depth
        ihdr.writeByte(2); // colour type: RGB
        ihdr.writeByte(0); // compression
        ihdr.writeByte(0); // filter
        ihdr.writeByte(0); // interlace

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
