/*
 * Contract for a fetchable resource, made up of its address, a local cache file and a parser.
 */
package pl.garrevo.mlibro.endpoint;

import java.io.File;
import java.io.InputStream;

import pl.garrevo.mlibro.model.Listable;

public interface DataSource {
  String getUrl();
  File getFile();
  Listable parse(InputStream input);
}
