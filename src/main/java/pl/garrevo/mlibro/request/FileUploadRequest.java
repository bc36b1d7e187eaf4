/*
 * Points a file upload at the v2 upload address with a JWT header. It carries no text body, cache
 * file or parsed result, so getBody, getFile and load all return null.
 */
package pl.garrevo.mlibro.request;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import norretix.model.Header;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.api.ApiModel;

public class FileUploadRequest implements Request {
  private String token;

  public FileUploadRequest(String token) {
    this.token = token;
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiV2Url() + "/file/upload";
  }

  @Override
  public File getFile() {
    return null;
  }

  @Override
  public List<Header> getHeaders() {
    List<Header> headers = new ArrayList<Header>();
    // The header value is JWT, then a space, then the token.
    Header header = new Header("Authorization", "JWT " + token);
    headers.add(header);
    return headers;
  }

  @Override
  public String getBody() {
    return null;
  }

  @Override
  public ApiModel load() {
    return null;
  }
}
