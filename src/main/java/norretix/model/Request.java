package norretix.model;

import java.io.File;
import java.util.List;

/**
 * statusCode starts at -1 until setStatusCode records a result; credentials, contentType and headers
 * start null.
 */
public class Request {

	private Source credentials;
	
	private File file;
	
	private String content;

	private String contentType;
	
	private List<Header> headers;
	
	private int statusCode;

	private String url;	
	
	private String version;
	
	public Request(String url) {
		this(url, null);
	}
	
	/**
	 * file may be null; the image and upload code that calls getFile on it then fails.
	 */
	public Request(String url, File file) {
		
		this.url = url;
		this.file = file;
		
		this.statusCode = -1;
		this.credentials = null;
		this.contentType = null;
		this.headers = null;
	}

	public Source getCredentials() {
		return credentials;
	}

	public File getFile() {
		return file;
	}

	public String getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public List<Header> getHeaders() {
		return headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getUrl() {
		return url;
	}	

	public String getVersion() {
		return version;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setHeaders(List<Header> headers) {
		this.headers = headers;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
