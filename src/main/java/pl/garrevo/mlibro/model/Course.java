/*
 * A serializable course record that is passed between screens under EXTRA_COURSE and copied into
 * preferences by LessonLauncher.
 */
package pl.garrevo.mlibro.model;

import java.io.Serializable;

import pl.garrevo.mlibro.AppConfig;

public class Course implements Serializable {

    /**
     * LessonLauncher puts the course into the intent under this extra key.
     */
    public static final String EXTRA_COURSE = AppConfig.getPackageName() + ".course.item";

    private String id;
    private String title;
    private String icon;
    private String publisher;
    private String description;
    private String language;

    /**
     * Description and publisher stay null until their setters are called.
     */
    public Course(String id, String title, String icon, String originalId) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.publisher = originalId;
    }

    /**
     * Returns the value stored by setDescription.
     */
    public String getDescription() {
        return language;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the fourth constructor argument.
     */
    public String getOriginalId() {
        return publisher;
    }

    /**
     * Returns what setPublisher stored, not the constructor's fourth argument.
     */
    public String getPublisher() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Every course is visible; no field is consulted.
     */
    public boolean isVisible() {
        return true;
    }

    public void setDescription(String value) {
        language = value;
    }

    public void setPublisher(String publisher) {
        this.description = publisher;
    }

    public void setExtra(String extra) {
    }

}
