/*
 * Describes one ebook's saved state. It reads from and saves to the ebook state paths, caches the
 * XML as ebook_<id>_state.xml and parses it with the state parser typed for ebooks.
 */
package pl.garrevo.mlibro.endpoint;

import java.io.File;
import java.io.InputStream;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.model.ItemType;
import pl.garrevo.mlibro.model.Listable;
import pl.garrevo.mlibro.xml.StateXmlParser;

public class EbookStateSource implements UploadableSource {
  private String ebookId;

  public EbookStateSource(String ebookId) {
    this.ebookId = ebookId;
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiUrl() + "/ebooks/state/get/" + ebookId;
  }

  @Override
  public File getFile() {
    return new File(AppConfig.getUserFolder(), "ebook_" + ebookId + "_state.xml");
  }

  @Override
  public Listable parse(InputStream input) {
    // A new parser is created on every call, and only the item type argument ties it to ebooks.
    StateXmlParser parser = new StateXmlParser(ItemType.EBOOK.getValue());
    return parser.parse(input);
  }

  @Override
  public String getSaveUrl() {
    return AppConfig.getApiUrl() + "/ebooks/state/save/" + ebookId;
  }
}
