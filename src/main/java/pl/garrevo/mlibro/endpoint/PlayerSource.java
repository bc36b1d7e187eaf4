/*
 * Fetches player data from the API and caches it as player.xml in the data directory, not the user
 * folder. The subclass reuses this address and file and swaps only the parser.
 */
package pl.garrevo.mlibro.endpoint;

import java.io.File;
import java.io.InputStream;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.model.Listable;
import pl.garrevo.mlibro.xml.LatestXmlParser;

public class PlayerSource implements DataSource {

  public PlayerSource() {
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiUrl() + "/player";
  }

  @Override
  public File getFile() {
    return new File(AppConfig.getDataDir(), "player.xml");
  }

  @Override
  public Listable parse(InputStream input) {
    LatestXmlParser parser = new LatestXmlParser();
    return parser.parse(input);
  }
}
