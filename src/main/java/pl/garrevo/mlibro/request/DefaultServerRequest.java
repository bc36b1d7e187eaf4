/*
 * Asks the default v2 API for the default server list, caches it in the instance base directory
 * and parses it with the server parser. Headers come from HeaderBuilder using the Android context
 * rather than a user token.
 */
package pl.garrevo.mlibro.request;

import android.content.Context;

import java.io.File;
import java.util.List;

import org.json.JSONException;

import norretix.model.Header;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.data.HeaderBuilder;
import pl.garrevo.mlibro.api.ApiModel;
import pl.garrevo.mlibro.parser.ServerParser;

public class DefaultServerRequest implements Request {
  private Context context;

  public DefaultServerRequest(Context context) {
    this.context = context;
  }

  @Override
  public String getUrl() {
    return AppConfig.getDefaultApiV2Url() + "/mlibro/default_server";
  }

  @Override
  public File getFile() {
    return new File(AppConfig.getInstanceBaseDir(), "default_instances.json");
  }

  @Override
  public List<Header> getHeaders() {
    return HeaderBuilder.buildHeaders(context);
  }

  @Override
  public String getBody() {
    return null;
  }

  @Override
  public ApiModel load() throws JSONException {
    File file = getFile();
    // Null when the cache file is absent.
    return file.exists() ? new ServerParser().parseServersFile(file) : null;
  }
}
