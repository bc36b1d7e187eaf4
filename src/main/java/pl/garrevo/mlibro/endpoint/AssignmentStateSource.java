/*
 * Works like the assignment score source but for an assignment's saved state. It reads from and
 * saves to the state paths, caches the reply in assignment_<id>_state.xml and parses it with the
 * state parser typed for assignments.
 */
package pl.garrevo.mlibro.endpoint;

import java.io.File;
import java.io.InputStream;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.model.ItemType;
import pl.garrevo.mlibro.model.Listable;
import pl.garrevo.mlibro.xml.StateXmlParser;

public class AssignmentStateSource implements UploadableSource {
  private String assignmentId;

  public AssignmentStateSource(String assignmentId) {
    this.assignmentId = assignmentId;
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiUrl() + "/assignments/state/get/" + assignmentId;
  }

  @Override
  public File getFile() {
    return new File(AppConfig.getUserFolder(), "assignment_" + assignmentId + "_state.xml");
  }

  @Override
  public Listable parse(InputStream input) {
    StateXmlParser parser = new StateXmlParser(ItemType.ASSIGNMENT.getValue());
    return parser.parse(input);
  }

  @Override
  public String getSaveUrl() {
    // Read and save differ only in the get or save segment, so id 7 reads from
    // .../assignments/state/get/7 and saves to .../assignments/state/save/7.
    return AppConfig.getApiUrl() + "/assignments/state/save/" + assignmentId;
  }
}
