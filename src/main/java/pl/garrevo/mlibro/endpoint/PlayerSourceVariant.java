/*
 * Uses the same address and cache file as the player source. Only parsing changes: it uses the
 * release parser instead of the latest parser.
 */
package pl.garrevo.mlibro.endpoint;

import java.io.InputStream;

import pl.garrevo.mlibro.model.Listable;
import pl.garrevo.mlibro.xml.ReleaseXmlParser;

public class PlayerSourceVariant extends PlayerSource {

  public PlayerSourceVariant() {
    super();
  }

  @Override
  public Listable parse(InputStream input) {
    ReleaseXmlParser parser = new ReleaseXmlParser();
    return parser.parse(input);
  }
}
