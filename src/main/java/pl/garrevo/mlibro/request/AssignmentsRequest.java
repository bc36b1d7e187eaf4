/*
 * Fetches the list of assignments the user has received from the v2 API and caches it as
 * assignments.json in the user folder. load turns that file into a model using the assignment
 * parser, while loadJson returns the raw JSON.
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
import pl.garrevo.mlibro.parser.AssignmentParser;

public class AssignmentsRequest implements Request {
  private String token;

  /**
   * Without a token, this object can still resolve the URL and the cache file, because neither
   * uses the token.
   */
  public AssignmentsRequest() {
    this.token = null;
  }

  public AssignmentsRequest(String token) {
    this.token = token;
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiV2Url() + "/assignments/received/";
  }

  @Override
  public File getFile() {
    return new File(AppConfig.getUserFolder(), "assignments.json");
  }

  @Override
  public List<Header> getHeaders() {
    List<Header> headers = new ArrayList<Header>(1);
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
    // Null means no cached file exists yet.
    return file.exists() ? new AssignmentParser().parseAssignmentList(file) : null;
  }

  public JSONObject loadJson() {
    File file = getFile();
    return new AssignmentParser().readJson(file);
  }
}
