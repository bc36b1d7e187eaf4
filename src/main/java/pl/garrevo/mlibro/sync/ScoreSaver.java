/*
 * Writes score reports into a user's locally cached ebook or lesson XML, and builds download
 * requests for those same per-user sources. Each save loads the whole document from the source and
 * edits the element with the matching id. It then writes the document back to the source's file
 * and logs the file name, or logs a warning if no element matched.
 */
package pl.garrevo.mlibro.sync;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import norretix.model.Request;
import app.util.AppLogger;
import norretix.util.XmlUtils;
import pl.garrevo.mlibro.endpoint.CourseEbooksSource;
import pl.garrevo.mlibro.endpoint.CourseLessonsSource;
import pl.garrevo.mlibro.model.ScoreReport;
import pl.garrevo.mlibro.util.DownloadTaskFactory;

public class ScoreSaver {
    private Context context;
    private String userId;

    public ScoreSaver(Context context, String userId) {
        this.context = context;
        this.userId = userId;
    }

    /**
     * Builds a download task for this user's ebook source via DownloadTaskFactory;
     * getLessonsRequest does the same for lessons.
     */
    public Request getEbooksRequest() {
        return DownloadTaskFactory.createTaskForRecord(context, new CourseEbooksSource(userId));
    }

    public Request getLessonsRequest() {
        return DownloadTaskFactory.createTaskForRecord(context, new CourseLessonsSource(userId));
    }

    /**
     * getElementsByTagName searches all descendants, so only the first score element under the
     * ebook is updated and any later ones keep their values. If no ebook has this id, nothing is
     * written and only a warning is logged.
     */
    public void saveEbookScore(String ebookId, ScoreReport report) {
        CourseEbooksSource source = new CourseEbooksSource(userId);
        Document doc = source.loadDocument();
        Element ebook = XmlUtils.findElement(doc, "ebook", ebookId);
        if (ebook != null) {
            Element scoreNode = (Element) ebook.getElementsByTagName("score").item(0);
            scoreNode.setAttribute("score", report.getScoreText());
            scoreNode.setAttribute("errors-count", report.getErrorsCount());
            scoreNode.setAttribute("checks-count", report.getChecksCount());
            scoreNode.setAttribute("mistake-count", report.getMistakeCount());
            // The whole document is rewritten to the file, so the four attribute changes are
            // stored together.
            XmlUtils.saveDocument(doc, source.getFile());
            AppLogger.info("MLIBRO", "SYNCHRO ebooks_score_save: " + source.getFile().getName());
        } else {
            AppLogger.warn("MLIBRO", "SYNCHRO ebooks_score_save_error: " + source.getFile().getName());
        }
    }

    /**
     * Same steps as saveEbookScore, run against the lessons source and its lesson elements.
     */
    public void saveLessonScore(String lessonId, ScoreReport report) {
        CourseLessonsSource source = new CourseLessonsSource(userId);
        Document doc = source.loadDocument();
        Element lesson = XmlUtils.findElement(doc, "lesson", lessonId);
        if (lesson != null) {
            Element scoreNode = (Element) lesson.getElementsByTagName("score").item(0);
            scoreNode.setAttribute("score", report.getScoreText());
            scoreNode.setAttribute("errors-count", report.getErrorsCount());
            scoreNode.setAttribute("checks-count", report.getChecksCount());
            scoreNode.setAttribute("mistake-count", report.getMistakeCount());
            XmlUtils.saveDocument(doc, source.getFile());
            AppLogger.info("MLIBRO", "SYNCHRO lessons_score_save: " + source.getFile().getName());
        } else {
            AppLogger.warn("MLIBRO", "SYNCHRO lessons_score_save_error: " + source.getFile().getName());
        }
    }
}
