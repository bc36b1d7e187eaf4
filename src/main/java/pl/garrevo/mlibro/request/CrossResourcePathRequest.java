/*
 * Fetches a resource path that is given relative to the server root, not the API base, and caches
 * the reply in one fixed file. load maps that JSON directly onto a CrossResourceItem with Gson.
 */
package pl.garrevo.mlibro.request;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import norretix.model.Header;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.api.ApiModel;
import pl.garrevo.mlibro.api.CrossResourceItem;
import app.util.FileUtils;

/**
 * Pobiera ścieżkę zasobu.
 */
public class CrossResourcePathRequest implements Request {
  private String token;
  private String path;

  public CrossResourcePathRequest(String token, String path) {
    this.token = token;
    this.path = path;
  }

  @Override
  public String getUrl() {
    // The path is appended exactly as given, so any leading slash or query must already be part of
    // it.
    return AppConfig.getServerUrl() + path;
  }

  @Override
  public File getFile() {
    // Every path shares this one cache file, so each download overwrites the previous one.
    return new File(AppConfig.getUserFolder(), "cross-resource-path.json");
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
      return converter.fromJson(json, CrossResourceItem.class);
    } else {
      return null;
    }
  }
}
