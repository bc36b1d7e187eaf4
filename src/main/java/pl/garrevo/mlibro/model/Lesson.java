/*
 * Describes a downloadable lesson package and where it sits on disk: the zip goes under the temp
 * dir, and the unpacked folder with start.html and test.html goes under the data dir. Size, score
 * and version arrive as strings and are parsed on demand. markInstalled records the version
 * through LessonVersions, and hasUpdate later compares against it, so hasUpdate returns false
 * until a version has been saved.
 */
package pl.garrevo.mlibro.model;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

import norretix.exception.NorretixException;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.LessonVersions;
import pl.garrevo.mlibro.R;

public class Lesson implements Serializable {

    private String id;
    private String title;
    private String attempts;
    private String icon;
    private String publisher;
    private String sortIndex;
    private String cover;
    private String score;
    private String sortKey;
    private String thumbnail;
    private String link;
    private String version;
    private String note;

    private boolean locked;
    private boolean offline;
    private boolean free;
    private boolean downloading = false;


    /**
     * Unlike the full constructor, this leaves note and attempts null, so getPackageSize throws.
     */
    public Lesson(String id) {
        this.id = id;

        this.title = null;
        this.attempts = null;
        this.icon = null;
        this.publisher = null;
        this.cover = null;
        this.sortIndex = null;

        this.score = "0";
        this.locked = false;
        this.free = false;
        this.offline = false;
    }

    /**
     * Getters return the arguments by position: getDownloadUrl the second, getPackageSize the
     * third, getTitle the fourth, getIconUrl the fifth, getDescription the sixth and
     * getLessonVersion the seventh. The score starts at "0" and the pages text at "". Ebook relies
     * on this order when it copies a lesson.
     */
    public Lesson(String id, String downloadUrl, String packageSize, String title, String iconUrl, String description, String lessonVersion) {
        this.id = id;
        this.title = downloadUrl;
        this.attempts = packageSize;
        this.icon = title;
        this.publisher = iconUrl;
        this.cover = description;
        this.sortIndex = lessonVersion;

        this.score = "0";
        this.locked = false;
        this.free = false;
        this.offline = false;
        this.note = "";
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean hasStartFile() {
        if(getStartFile().exists()) {
            return true;
        } else {
            return false;
        }
    }

    public void setDownloading(boolean value) {
        downloading = value;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setFree(boolean value) {
        free = value;
    }

    public void setOffline(boolean value) {
        offline = value;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    public void setSortKey(String key) {
        sortKey = key;
    }

    /**
     * An empty value leaves the previous pages text in place.
     */
    public void setPages(String value) {
        if(!value.isEmpty()) {
            note = value;
        }
    }

    public void setVersion(String value) {
        version = value;
    }

    /**
     * Does nothing when no lesson version was given.
     */
    public void markInstalled(Context context) {
        if (sortIndex != null) {
            LessonVersions.setLessonVersion(context, id, sortIndex);
        }
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return cover;
    }

    /**
     * The folder name is "lesson_" plus the id, the same name the zip file uses.
     */
    public File getFolder() {
        return new File(AppConfig.getDataDir(), "lesson_" + id);
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getIconUrl() {
        return publisher;
    }

    public String getId() {
        return id;
    }

    /**
     * Reads the score as a fraction with a comma or a dot: "0,6" gives 60. Unparsable text returns
     * 0.
     */
    public int getScorePercent() {
        try {
            float value = Float.parseFloat(score.replace(',', '.'));
            return Math.round(value * 100f);
        } catch (Exception e) {
            new NorretixException(e);
        }

        return 0;
    }

    public String getScoreText(Context context) {
        return context.getString(R.string.score) + ": " + getScoreLabel();
    }

    public String getSortKey() { return sortKey; }

    public String getPages() {
        return note;
    }

    /**
     * Doubles the declared package size, so "1500" gives 3000. Non-numeric text, or a null size
     * from the id-only constructor, returns 0.
     */
    public long getArchiveSize() {
        try {
            return (Long.parseLong(getPackageSize()) * 2);
        } catch (Exception e) {
            new NorretixException(e);
        }

        return 0;
    }


    /**
     * Doubles the zip's current length; a missing zip has length 0, so the result is 0.
     */
    public long getUnpackedSize() {
        try {
            return (getZipFile().length() * 2);
        } catch (Exception e) {
            new NorretixException(e);
        }

        return 0;
    }

    /**
     * An empty size reads as "0".
     */
    public String getPackageSize() {
        if(this.attempts.isEmpty()) {
            return "0";
        }

        return attempts;
    }

    public File getStartFile() {
        return new File(getFolder(), "start.html");
    }

    public String getScoreLabel() {
        int percentage = getScorePercent();
        String value = percentage + "%";
        return value;
    }

    public ItemType getType() {
        return ItemType.LESSON;
    }

    public File getZipFile() {
        return new File(AppConfig.getTmpDir(), "lesson_" + id + ".zip");
    }

    public File getTestFile() {
        return new File(getFolder(), "test.html");
    }

    public String getTitle() {
        return icon;
    }

    public String getDownloadUrl() {
        return title;
    }

    public String getLessonVersion() {
        return sortIndex;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Compares the saved and current versions as integers: saved "2" with current "3" gives true.
     * Returns false when either version is missing.
     */
    public boolean hasUpdate(Context context) {
        String saved = LessonVersions.getLessonVersion(context, id);

        if(saved != null && sortIndex != null) {
            if(Integer.parseInt(sortIndex) > Integer.parseInt(saved)) {
                return true;
            }
        }

        return false;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isOffline() {
        return offline;
    }

    /**
     * Counts as downloaded only when the zip exists and its length equals the declared package
     * size exactly, for example "2048" and a 2048-byte file. A partial file fails this check.
     */
    public boolean isDownloaded() {
        File zip = getZipFile();

        if(zip.exists()) {
            long expectedSize = Long.valueOf(getPackageSize());
            long actualSize = zip.length();

            if(expectedSize == actualSize) {
                return true;
            }
        }

        return false;
    }

}
