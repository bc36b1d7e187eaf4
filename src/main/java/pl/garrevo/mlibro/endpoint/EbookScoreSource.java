/*
 * Describes one ebook's score record through a read address, a cached XML file in the user folder,
 * a parser typed for ebooks, and a save address. Only the id is kept, and paths are rebuilt from
 * the configuration on each call.
 */
package pl.garrevo.mlibro.endpoint;

import java.io.File;
import java.io.InputStream;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.model.ItemType;
import pl.garrevo.mlibro.model.Listable;
import pl.garrevo.mlibro.xml.ResultXmlParser;

public class EbookScoreSource implements UploadableSource {
  private String ebookId;

  public EbookScoreSource(String ebookId) {
    this.ebookId = ebookId;
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiUrl() + "/ebooks/score/get/" + ebookId;
  }

  @Override
  public File getFile() {
    // For example, id 5 gives ebook_5_score.xml.
    return new File(AppConfig.getUserFolder(), "ebook_" + ebookId + "_score.xml");
  }

  @Override
  public Listable parse(InputStream input) {
    ResultXmlParser parser = new ResultXmlParser(ItemType.EBOOK.getValue());
    return parser.parse(input);
  }

  @Override
  public String getSaveUrl() {
    return AppConfig.getApiUrl() + "/ebooks/score/save/" + ebookId;
  }
}
