/*
 * Asks the v2 API for a collection's version, with valid_to=true in the query, and caches the JSON
 * as table_<id>.json in the user folder. load parses that cached file with the lesson parser.
 */
package pl.garrevo.mlibro.request;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import norretix.model.Header;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.api.ApiModel;
import pl.garrevo.mlibro.parser.LessonParser;

public class CollectionVersionRequest implements Request {
  private String token;
  private String collectionId;

  public CollectionVersionRequest(String token, String collectionId) {
    this.token = token;
    this.collectionId = collectionId;
  }

  @Override
  public String getUrl() {
    // The query string is built into the URL, so id 9 gives
    // .../my_content/collections/9/version?valid_to=true.
    return AppConfig.getApiV2Url() + "/my_content/collections/" + collectionId + "/version?valid_to=true";
  }

  @Override
  public File getFile() {
    return new File(AppConfig.getUserFolder(), "table_" + collectionId + ".json");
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
    // Null when no cached table file exists.
    return file.exists() ? new LessonParser().parseLessonFile(file) : null;
  }
}
