/*
 * Fetches the instance list as XML using the default API base rather than the configured one. The
 * reply is cached in the instance base directory rather than the user folder.
 */
package pl.garrevo.mlibro.endpoint;

import java.io.File;
import java.io.InputStream;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.model.Listable;
import pl.garrevo.mlibro.xml.InstanceXmlParser;

public class InstancesSource implements DataSource {

  public InstancesSource() {
  }

  @Override
  public String getUrl() {
    return AppConfig.getDefaultApiUrl() + "/instances";
  }

  @Override
  public File getFile() {
    return new File(AppConfig.getInstanceBaseDir(), "instances.xml");
  }

  @Override
  public Listable parse(InputStream input) {
    InstanceXmlParser parser = new InstanceXmlParser();
    return parser.parse(input);
  }
}
