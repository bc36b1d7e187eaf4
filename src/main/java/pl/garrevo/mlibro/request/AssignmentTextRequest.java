/*
 * Sends a text answer for one assignment to the v2 API as JSON with a JWT header. The body is
 * encoded once in the constructor, and nothing is cached or loaded.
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
import app.util.TextFormat;

public class AssignmentTextRequest implements Request {
  private String token;
  private String assignmentId;
  private String body;

  public AssignmentTextRequest(String token, String assignmentId, String text) {
    this.token = token;
    this.assignmentId = assignmentId;
    this.body = encodeText(text);
  }

  private String encodeText(String text) {
    // The text passes through TextFormat.encode before it goes into the JSON, so the server
    // receives the encoded form rather than the raw input.
    String htmlSafe = TextFormat.encode(text);

    Map params = new TreeMap<String, Object>();
    params.put("text", htmlSafe);

    return JsonUtils.mapToJson(params);
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiV2Url() + "/assignments/text/" + assignmentId;
  }

  @Override
  public File getFile() {
    return null;
  }

  @Override
  public List<Header> getHeaders() {
    List<Header> headers = new ArrayList<Header>();
    // The header is built by hand here, giving JWT followed by a space and the token.
    Header header = new Header("Authorization", "JWT " + token);
    headers.add(header);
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
