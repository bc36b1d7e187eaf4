/*
 * Describes one lesson's score record through a read address, a cached XML file in the user
 * folder, a parser typed for lessons, and a save address. Only the id is kept, and every path is
 * rebuilt from the configuration on each call.
 */
package pl.garrevo.mlibro.endpoint;

import java.io.File;
import java.io.InputStream;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.model.ItemType;
import pl.garrevo.mlibro.model.Listable;
import pl.garrevo.mlibro.xml.ResultXmlParser;

public class LessonScoreSource implements UploadableSource {
  private String lessonId;

  public LessonScoreSource(String lessonId) {
    this.lessonId = lessonId;
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiUrl() + "/lessons/score/get/" + lessonId;
  }

  @Override
  public File getFile() {
    // For example, id 3 gives lesson_3_score.xml.
    return new File(AppConfig.getUserFolder(), "lesson_" + lessonId + "_score.xml");
  }

  @Override
  public Listable parse(InputStream input) {
    ResultXmlParser parser = new ResultXmlParser(ItemType.LESSON.getValue());
    return parser.parse(input);
  }

  @Override
  public String getSaveUrl() {
    return AppConfig.getApiUrl() + "/lessons/score/save/" + lessonId;
  }
}
