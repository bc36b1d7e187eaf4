/*
 * Requests one assignment's individual details from the v2 API with a JWT header and caches the
 * JSON reply in the user folder. load parses that cached file into a model, and loadJson returns
 * it as a raw JSON object.
 */
package pl.garrevo.mlibro.request;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import norretix.model.Header;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.api.ApiModel;
import pl.garrevo.mlibro.parser.SubmissionParser;

public class AssignmentDetailsRequest implements Request {
  private String token;
  private String assignmentId;

  public AssignmentDetailsRequest(String token, String assignmentId) {
    this.token = token;
    this.assignmentId = assignmentId;
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiV2Url() + "/assignments/individual/" + assignmentId;
  }

  @Override
  public File getFile() {
    return new File(AppConfig.getUserFolder(), "assignment_" + assignmentId + "_details.json");
  }

  @Override
  public List<Header> getHeaders() {
    List<Header> headers = new ArrayList<Header>(1);
    // The header value is the token prefixed with JWT and a space, so token abc gives JWT abc.
    Header header = new Header("Authorization", "JWT " + token);
    headers.add(header);
    return headers;
  }

  @Override
  public String getBody() {
    return null;
  }

  @Override
  public ApiModel load() throws JSONException {
    File file = getFile();
    // Returns null when nothing has been cached yet.
    return file.exists() ? new SubmissionParser().parseSubmissionFile(file) : null;
  }

  public JSONObject loadJson() {
    File file = getFile();
    return new SubmissionParser().readJson(file);
  }
}
