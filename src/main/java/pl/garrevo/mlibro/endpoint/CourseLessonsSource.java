/*
 * Fetches the lesson list of one course and caches it in the user folder as
 * course_lessons_score_<id>.xml. It offers two ways to read the data: parse for an incoming stream
 * and loadDocument for the cached file as a DOM tree.
 */
package pl.garrevo.mlibro.endpoint;

import java.io.File;
import java.io.InputStream;

import org.w3c.dom.Document;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.model.Listable;
import pl.garrevo.mlibro.xml.LessonXmlParser;

public class CourseLessonsSource implements DataSource {
  private String courseId;

  public CourseLessonsSource(String courseId) {
    this.courseId = courseId;
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiUrl() + "/courses/" + courseId + "/lessons";
  }

  @Override
  public File getFile() {
    return new File(AppConfig.getUserFolder(), "course_lessons_score_" + courseId + ".xml");
  }

  @Override
  public Listable parse(InputStream input) {
    LessonXmlParser parser = new LessonXmlParser();
    return parser.parseLesson(input);
  }

  /**
   * Uses the same path as getFile, so the two must stay in step.
   */
  public Document loadDocument() {
    LessonXmlParser parser = new LessonXmlParser();
    File file = getFile();
    return parser.loadDocument(file);
  }
}
