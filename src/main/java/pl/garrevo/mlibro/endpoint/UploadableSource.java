/*
 * A data source that also has an address for saving data back.
 */
package pl.garrevo.mlibro.endpoint;

public interface UploadableSource extends DataSource {
  String getSaveUrl();
}
