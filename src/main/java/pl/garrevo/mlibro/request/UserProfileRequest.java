/*
 * Fetches the user's profile from the v2 API with a JWT header, caches it as user_profile.json in
 * the user folder and maps it onto a UserProfile with Gson.
 */
package pl.garrevo.mlibro.request;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import norretix.model.Header;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.api.ApiModel;
import pl.garrevo.mlibro.api.UserProfile;
import app.util.FileUtils;

public class UserProfileRequest implements Request {
  private String token;

  public UserProfileRequest(String token) {
    this.token = token;
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiV2Url() + "/user/profile/";
  }

  @Override
  public File getFile() {
    return new File(AppConfig.getUserFolder(), "user_profile.json");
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
  public ApiModel load() {
    File file = getFile();
    if (file.exists()) {
      String json = FileUtils.readFileToString(file);
      com.google.gson.Gson converter = new com.google.gson.Gson();
      // Gson fills UserProfile fields by matching JSON keys to field names.
      return converter.fromJson(json, UserProfile.class);
    } else {
      // Null means no profile has been downloaded yet.
      return null;
    }
  }
}
