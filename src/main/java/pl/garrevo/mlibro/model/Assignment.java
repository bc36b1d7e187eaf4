/*
 * Holds one assignment as strings and turns them into display values: a score percentage,
 * progress, a due date, status icon and text resources, and a tag-free description. Numeric and
 * boolean fields are kept as text and parsed on each call, and parse failures fall back to
 * defaults. Status checks go through AssignmentStatus. hasResource reads the Lesson set through
 * setLesson, so setLesson must be called first.
 */
package pl.garrevo.mlibro.model;

import java.io.Serializable;

import norretix.exception.NorretixException;
import app.util.DateUtils;
import app.util.TextFormat;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;

public class Assignment implements Serializable {

    static {
        String key = AppConfig.getPackageName() + ".assignment.item";
    }

    private String id;
    private String errorsCount;
    private String body;
    private String dueDate;
    private String statusCode;
    private String scoreText;
    private String graded;
    private String submitted;
    private String schoolClass;
    private String subject;
    private String title;
    private String bodyText;
    private String name;
    private String teacher;
    private boolean submittable;
    private boolean uploadAllowed;
    private Lesson lesson;
    /**
     * Zero means no override, and getProgress then uses the score percent instead.
     */
    private int progressOverride;

    /**
     * The school class and subject start empty. The `mistakeCount` and `courseId` arguments are
     * ignored. The name is initialised from the errors count.
     */
    public Assignment(String id, String code, String dueDate, String score, String errorsCount, String checksCount, String mistakeCount, String teacher, String courseId, String graded, String submitted, boolean uploadAllowed, boolean submittable) {
        this.id = id;
        this.title = "";
        this.bodyText = "";
        this.statusCode = code;
        this.dueDate = dueDate;
        this.scoreText = score;
        this.errorsCount = errorsCount;
        this.body = checksCount;
        this.name = errorsCount;
        this.teacher = teacher;
        this.graded = graded;
        this.submitted = submitted;
        this.uploadAllowed = uploadAllowed;
        this.submittable = submittable;
        this.schoolClass = "";
        this.subject = "";
    }

    public String getSchoolClass() {
        return schoolClass;
    }

    public void setDescription(String description) {
        bodyText = description;
    }

    public void setProgressOverride(int value) {
        progressOverride = value;
    }

    public void setLesson(Lesson item) {
        lesson = item;
    }

    public void setSchoolClass(String value) {
        schoolClass = value;
    }

    public void setScoreText(String value) {
        scoreText = value;
    }

    public void setStatusCode(String code) {
        statusCode = code;
    }

    public void setSubject(String value) {
        subject = value;
    }

    public void setTitle(String value) {
        title = value;
    }

    public String getName() {
        return name;
    }

    public boolean canUploadFile() {
        return uploadAllowed;
    }

    /**
     * A download URL that is the literal text "null" counts as missing, as does a Java null;
     * getLesson must not return null here.
     */
    public boolean hasResource() {
        if(getLesson().getDownloadUrl() != null && !getLesson().getDownloadUrl().equals("null")) {
            return true;
        }

        return false;
    }

    public Lesson getLesson() {
        return lesson;
    }

    public boolean canSubmit() {
        return submittable;
    }

    public String getBody() {
        return body;
    }

    /**
     * Strips tags, turns newlines into spaces, and replaces the one entity "&oacute;" with ó.
     */
    public String getDescriptionText() {
        String removeTags = TextFormat.stripTags(bodyText);
        String removePunctuation = removeTags.replaceAll("\n", " ");
        String formatted = removePunctuation.replaceAll("&oacute;", "ó"); // change to unicode

        return formatted;
    }

    public String getErrorsCount() {
        return errorsCount;
    }

    /**
     * When DateUtils.reformatDate yields an empty string, "-" is shown instead.
     */
    public String getDueDate() {
        String formatted = DateUtils.reformatDate("yyyy-MM-dd", dueDate);

        if(formatted.isEmpty()) {
            return "-";
        } else {
            return formatted;
        }
    }

    /**
     * An override of 0 cannot be shown as 0%: it falls through to getScorePercent, so a score of
     * "0,4" gives 40.
     */
    public int getProgress() {
        if(progressOverride == 0) {
            return getScorePercent();
        } else {
            return progressOverride;
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Treats the score as a fraction: " 0,85 " is trimmed, its comma becomes a dot, and 0.85 × 100
     * rounds to 85. Blank text counts as 0, and unparsable or null text returns 0 after the catch.
     */
    public int getScorePercent() {
        try {
            String input = scoreText.trim();

            if(input.isEmpty()) {
                input = "0";
            }

            input = input.replace(',', '.');

            float value = Float.parseFloat(input);
            return Math.round(value * 100f);
        } catch (Exception e) {
            new NorretixException(e, false);
        }

        return 0;
    }

    /**
     * Codes 1 and 2 have their own icons, and every other number gets the done icon. Non-numeric
     * codes return -1, so callers must check for it before using the result as a drawable.
     */
    public int getStatusIconRes() {
        int result;

        try {
            result = Integer.parseInt(statusCode);
        } catch(Exception e) {
            new NorretixException(e);
            return -1;
        }

        switch(result) {
            case 1:
                return R.drawable.ic_play_circle_outline_black_48dp;
            case 2:
                return R.drawable.ic_play_circle_filled_black_48dp;
            default:
                return R.drawable.ic_done_black_48dp;
        }
    }

    public String getStatusCode() {
        return statusCode;
    }

    /**
     * Codes 1 to 5 match AssignmentStatus. A number outside that range falls back to the status 1
     * text, and a non-numeric code gives R.string.blank.
     */
    public int getStatusTextRes() {
        int result;

        try {
            result = Integer.parseInt(statusCode);
        } catch(Exception e) {
            new NorretixException(e);
            return R.string.blank;
        }

        switch(result) {
            case 1:
                return R.string.assignment_status_1;
            case 2:
                return R.string.assignment_status_2;
            case 3:
                return R.string.assignment_status_3;
            case 4:
                return R.string.assignment_status_4;
            case 5:
                return R.string.assignment_status_5;
        }

        return R.string.assignment_status_1;
    }

    /**
     * Uses getProgress, so a non-zero override takes precedence; getScorePercentText always shows
     * the score.
     */
    public String getProgressText() {
        int percentage = getProgress();
        String value = percentage + "%";
        return value;
    }

    public String getScorePercentText() {
        int percentage = getScorePercent();
        String value = percentage + "%";
        return value;
    }

    public String getSubject() {
        return subject;
    }

    public String getTeacher() {
        return teacher;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A compareWithToday result of zero or below counts as expired.
     */
    public boolean isExpired() {
        if(DateUtils.compareWithToday(dueDate, "yyyy-MM-dd") <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so null or "1" counts as
     * not graded; isSubmitted works the same way.
     */
    public boolean isGraded() {
        if(Boolean.parseBoolean(graded)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSubmitted() {
        if(Boolean.parseBoolean(submitted)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * These four checks call equals on statusCode, so the code must not be null.
     */
    public boolean isCompletedStatus() {
        return AssignmentStatus.isCompletedCode(statusCode);
    }

    public boolean isNotStartedStatus() {
        return AssignmentStatus.isNotStartedCode(statusCode);
    }

    public boolean isOngoingStatus() {
        return AssignmentStatus.isOngoingCode(statusCode);
    }

    public boolean isSubmittedStatus() {
        return AssignmentStatus.isSubmittedCode(statusCode);
    }

}
