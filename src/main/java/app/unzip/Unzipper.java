/*
 * Extracts a zip archive into a target directory and reports coarse progress through an abstract
 * hook that subclasses implement. Entries matching prefixes added beforehand are skipped. extract
 * resets progress to 0 and walks every entry. It reports progress about every ten percent,
 * measured as the compressed bytes seen against the archive file's size.
 */
package app.unzip;

import app.util.AppLogger;
import app.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class Unzipper {

    /**
     * Grows with each addExcludes call and is never cleared, so the excludes apply to every later
     * extract on this instance.
     */
    private ArrayList<String> excludedPrefixes = new ArrayList<String>();

    private void ensureDirectory(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private boolean isExcluded(ZipEntry entry) {
        for (String excluded : excludedPrefixes) {
            // This is a plain string prefix test on the entry path, so "doc" also excludes
            // "docs/a.txt".
            if (entry.getName().startsWith(excluded)) {
                return true;
            }
        }
        return false;
    }

    protected abstract void onProgress(int progress);

    private void resetProgress() {
        onProgress(0);
    }

    public void addExcludes(String... prefixes) {
        excludedPrefixes.addAll(Arrays.asList(prefixes));
    }

    public int extract(File zip, File targetDir) throws IOException {
        resetProgress();
        ensureDirectory(targetDir);

        long totalLength = zip.length();
        int totalFiles = 0;
        // This is the next percentage that triggers a report. It rises by 10 after each report,
        // and at most one report is made per entry.
        int currentPercent = 10;
        long progressFilesLength = 0;

        ZipFile zipFile = new ZipFile(zip);
        try {
            AppLogger.debug("NORRETIX", "UNZIP total files to unpack: " + zipFile.size());
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!isExcluded(entry)) {
                    File unzipFile = new File(targetDir, entry.getName());
                    // reject entries that would be extracted outside the target directory
                    if (!unzipFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                        throw new SecurityException("https://support.google.com/faqs/answer/9294009");
                    }
                    if (entry.isDirectory()) {
                        unzipFile.mkdirs();
                    } else {
                        // The parent folders are created here because an archive need not list a
                        // directory entry for a file's folder, or list it first.
                        unzipFile.getParentFile().mkdirs();
                        FileUtils.copyStream(zipFile.getInputStream(entry), new FileOutputStream(unzipFile));
                    }
                }
                // Excluded entries are still counted here and in the progress, so the returned
                // count covers every entry in the archive.
                totalFiles++;
                progressFilesLength += entry.getCompressedSize();
                // Example: a 1000-byte archive holds entries with compressed sizes 300, 50 and
                // 400, giving 30, 35 and 75. Reports fire at 30 (threshold becomes 20), at 35
                // (becomes 30) and at 75 (becomes 40).
                int progress = (int) (progressFilesLength * 100 / totalLength);
                if (progress >= currentPercent) {
                    currentPercent += 10;
                    onProgress(progress);
                }
            }
        } finally {
            zipFile.close();
        }
        return totalFiles;
    }
}
