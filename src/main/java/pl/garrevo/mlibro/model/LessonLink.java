/*
 * Holds a lesson's id, optional slug and title, and builds the lesson's view URL on the current
 * server.
 */
package pl.garrevo.mlibro.model;

import android.content.Context;

import pl.garrevo.mlibro.sync.ServerPrefs;

public class LessonLink {

    private String lessonId;
    private String title;

    private String slug;

    public LessonLink(String id, String slug, String title) {
        this.lessonId = id;
        this.slug = slug;
        this.title = title;
    }

    public String getLessonId() {
        return lessonId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Uses the slug when present, else the id: a server URL S with slug intro gives
     * S/lesson/view/intro. The server is looked up through ServerPrefs on every call.
     */
    public String buildViewUrl(Context context) {
        return ServerPrefs.findCurrentServer(context).getUrl()
                + "/lesson/view/"
                + (slug!=null ? slug : lessonId);
    }

}
