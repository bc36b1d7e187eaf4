/*
 * Fetches the sections of the user's content collections from the v2 API and caches them as
 * content.json in the user folder. load then parses that file into a model with the section
 * parser.
 */
package pl.garrevo.mlibro.request;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import norretix.model.Header;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.api.ApiModel;
import pl.garrevo.mlibro.parser.SectionParser;

public class ContentRequest implements Request {
  private String token;

  public ContentRequest(String token) {
    this.token = token;
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiV2Url() + "/my_content/collections/sections";
  }

  @Override
  public File getFile() {
    return new File(AppConfig.getUserFolder(), "content.json");
  }

  @Override
  public List<Header> getHeaders() {
    List<Header> headers = new ArrayList<Header>(1);
    headers.add(Header.jwtHeader(token));
    return headers;
  }

  @Override
  public String getBody() {
    return null;
  }

  @Override
  public ApiModel load() throws JSONException {
    File file = getFile();
    // Returns null until a download has written content.json.
    return file.exists() ? new SectionParser().parseSectionsFile(file) : null;
  }
}
