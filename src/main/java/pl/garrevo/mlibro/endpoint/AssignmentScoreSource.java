/*
 * Locates and reads the score data of one assignment through a read address, a cached XML file in
 * the user folder, a parser, and a separate save address. Only the id is stored, and every path is
 * rebuilt from the configuration on each call.
 */
package pl.garrevo.mlibro.endpoint;

import java.io.File;
import java.io.InputStream;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.model.ItemType;
import pl.garrevo.mlibro.model.Listable;
import pl.garrevo.mlibro.xml.ResultXmlParser;

public class AssignmentScoreSource implements UploadableSource {
  private String assignmentId;

  public AssignmentScoreSource(String assignmentId) {
    this.assignmentId = assignmentId;
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiUrl() + "/assignments/score/get/" + assignmentId;
  }

  @Override
  public File getFile() {
    // For example, id 42 gives assignment_42_score.xml.
    return new File(AppConfig.getUserFolder(), "assignment_" + assignmentId + "_score.xml");
  }

  @Override
  public Listable parse(InputStream input) {
    ResultXmlParser parser = new ResultXmlParser(ItemType.ASSIGNMENT.getValue());
    return parser.parse(input);
  }

  @Override
  public String getSaveUrl() {
    return AppConfig.getApiUrl() + "/assignments/score/save/" + assignmentId;
  }
}
