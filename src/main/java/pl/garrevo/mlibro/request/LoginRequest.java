/*
 * Obtains a JWT by posting the username and password as JSON to the v2 token address, with no
 * headers. The reply is parsed from token.json in the temp directory.
 */
package pl.garrevo.mlibro.request;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import norretix.model.Header;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.api.ApiModel;
import pl.garrevo.mlibro.parser.TokenParser;
import app.util.JsonUtils;

public class LoginRequest implements Request {
  private String body;

  public LoginRequest(String username, String password) {
    body = encodeCredentials(username, password);
  }

  private String encodeCredentials(String username, String password) {
    // A HashMap leaves key order in the JSON unspecified, so password may come before username.
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("username", username);
    params.put("password", password);
    return JsonUtils.mapToJson(params);
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiV2Url() + "/jwt/obtain-token/";
  }

  @Override
  public File getFile() {
    return new File(AppConfig.getTmpDir(), "token.json");
  }

  @Override
  public List<Header> getHeaders() {
    return null;
  }

  @Override
  public String getBody() {
    return body;
  }

  @Override
  public ApiModel load() throws JSONException {
    // Unlike most other requests, there is no existence check before the token file is parsed.
    return new TokenParser().parseTokenFile(getFile());
  }
}
