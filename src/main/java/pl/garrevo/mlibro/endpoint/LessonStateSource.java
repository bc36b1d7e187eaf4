/*
 * Describes one lesson's saved state. It reads from and saves to the lesson state paths, caches
 * the XML as lesson_<id>_state.xml and parses it with the state parser typed for lessons.
 */
package pl.garrevo.mlibro.endpoint;

import java.io.File;
import java.io.InputStream;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.model.ItemType;
import pl.garrevo.mlibro.model.Listable;
import pl.garrevo.mlibro.xml.StateXmlParser;

public class LessonStateSource implements UploadableSource {
  private String lessonId;

  public LessonStateSource(String lessonId) {
    this.lessonId = lessonId;
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiUrl() + "/lessons/state/get/" + lessonId;
  }

  @Override
  public File getFile() {
    return new File(AppConfig.getUserFolder(), "lesson_" + lessonId + "_state.xml");
  }

  @Override
  public Listable parse(InputStream input) {
    StateXmlParser parser = new StateXmlParser(ItemType.LESSON.getValue());
    return parser.parse(input);
  }

  @Override
  public String getSaveUrl() {
    // Save and read differ only in the path segment just before the id.
    return AppConfig.getApiUrl() + "/lessons/state/save/" + lessonId;
  }
}
