/*
 * Fetches the ebook list of one course and caches it as XML in the user folder. parse handles a
 * fresh stream, while loadDocument reopens the cached file as a DOM document.
 */
package pl.garrevo.mlibro.endpoint;

import java.io.File;
import java.io.InputStream;

import org.w3c.dom.Document;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.model.Listable;
import pl.garrevo.mlibro.xml.EbookXmlParser;

public class CourseEbooksSource implements DataSource {
  private String courseId;

  public CourseEbooksSource(String courseId) {
    this.courseId = courseId;
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiUrl() + "/courses/" + courseId + "/ebooks";
  }

  @Override
  public File getFile() {
    return new File(AppConfig.getUserFolder(), "course_ebooks_score_" + courseId + ".xml");
  }

  @Override
  public Listable parse(InputStream input) {
    EbookXmlParser parser = new EbookXmlParser();
    return parser.parseEbook(input);
  }

  /**
   * Reads from the getFile path, so it depends on an earlier download having saved the file there.
   */
  public Document loadDocument() {
    EbookXmlParser parser = new EbookXmlParser();
    File file = getFile();
    return parser.loadDocument(file);
  }
}
