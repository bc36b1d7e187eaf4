/*
 * Contract for an HTTP call: an address, a cache file that may be null, headers, a body that may
 * be null, and a loader that parses the cached reply.
 */
package pl.garrevo.mlibro.request;

import java.io.File;
import java.util.List;

import org.json.JSONException;

import norretix.model.Header;
import pl.garrevo.mlibro.api.ApiModel;

public interface Request {
  public String getUrl();
  public File getFile();
  public List<Header> getHeaders();
  public String getBody();
  public ApiModel load() throws JSONException;
}
