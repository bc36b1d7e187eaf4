/*
 * Sends a new state string for one assignment to the v2 API as JSON, with a JWT header built by
 * Header.jwtHeader. Nothing is cached, so getFile and load return null.
 */
package pl.garrevo.mlibro.request;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import norretix.model.Header;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.api.ApiModel;
import app.util.JsonUtils;

public class AssignmentStateRequest implements Request {
  private String token;
  private String assignmentId;
  private String body;

  public AssignmentStateRequest(String token, String assignmentId, String state) {
    this.token = token;
    this.assignmentId = assignmentId;
    this.body = encodeState(state);
  }

  /**
   * Wraps the state in a one-key object; for example, state done gives a JSON object with key
   * state and value done. The TreeMap keeps its keys sorted.
   */
  private String encodeState(String state) {
    Map<String, Object> params = new TreeMap<String, Object>();
    params.put("state", state);
    return JsonUtils.mapToJson(params);
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiV2Url() + "/assignments/state/" + assignmentId;
  }

  @Override
  public File getFile() {
    return null;
  }

  @Override
  public List<Header> getHeaders() {
    List<Header> headers = new ArrayList<Header>();
    headers.add(Header.jwtHeader(token));
    return headers;
  }

  @Override
  public String getBody() {
    return body;
  }

  @Override
  public ApiModel load() {
    return null;
  }
}
