/*
 * Exchanges a refresh token for a new JWT by posting it as JSON to the v2 refresh address without
 * headers. The reply is parsed from refresh_token.json in the temp directory.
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

public class RefreshTokenRequest implements Request {
  private String body;

  public RefreshTokenRequest(String refreshToken) {
    body = encodeRefreshToken(refreshToken);
  }

  private String encodeRefreshToken(String refreshToken) {
    Map<String, Object> params = new HashMap<String, Object>();
    // The body has a single key, refresh_token, holding the value passed to the constructor.
    params.put("refresh_token", refreshToken);
    return JsonUtils.mapToJson(params);
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiV2Url() + "/jwt/get_by_refresh";
  }

  @Override
  public File getFile() {
    return new File(AppConfig.getTmpDir(), "refresh_token.json");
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
    // Parses the file directly, with no check that it exists.
    return new TokenParser().parseTokenFile(getFile());
  }
}
