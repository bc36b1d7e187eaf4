/*
 * Sends the file attachment list of one assignment to the v2 API as a JSON body, authorised by a
 * JWT header. It has no cache file and nothing to load, so getFile and load both return null.
 */
package pl.garrevo.mlibro.request;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import norretix.model.Header;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.api.ApiModel;
import pl.garrevo.mlibro.api.FileAttachment;
import pl.garrevo.mlibro.sync2.AssignmentFileSync;

public class AssignmentFilesRequest implements Request {
  private String token;
  private String assignmentId;
  private String body;

  public AssignmentFilesRequest(String token, String assignmentId, ArrayList<FileAttachment> files) {
    this.token = token;
    this.assignmentId = assignmentId;
    // The body is built once here from the list passed in. Because it is stored as a string, later
    // changes to that list do not reach getBody.
    this.body = AssignmentFileSync.toFilesJson(files);
  }

  @Override
  public String getUrl() {
    return AppConfig.getApiV2Url() + "/assignments/files/" + assignmentId;
  }

  @Override
  public File getFile() {
    return null;
  }

  @Override
  public List<Header> getHeaders() {
    List<Header> headers = new ArrayList<Header>();
    Header header = new Header("Authorization", "JWT " + token);
    headers.add(header);
    return headers;
  }

  @Override
  public String getBody() {
    return body;
  }

  @Override
  public ApiModel load() {
    return null;
  }
}
