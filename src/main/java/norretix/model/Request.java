/*
 * Describes one network transfer: its URL, an optional local file to download into or upload from,
 * an optional string body with its content type, extra headers, a version string and an expected
 * size. URL and file are fixed at construction; the other fields are set later.
 */
package norretix.model;

import java.io.File;
import java.util.List;

/**
 * expectedSize starts at -1 until setExpectedSize records one; credentials, contentType and headers
 * start null.
 */
public class Request {

	private Source credentials;
	
	private File file;
	
	private String content;

	private String contentType;
	
	private List<Header> headers;
	
	private int expectedSize;

	private String url;	
	
	private String version;
	
	public Request(String url) {
		// The one-argument form leaves file null, so code that calls getFile().exists(), such as
		// ImageLoader, needs the two-argument form.
		this(url, null);
	}
	
	public Request(String url, File file) {
		
		this.url = url;
		this.file = file;
		
		this.expectedSize = -1;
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

	public int getExpectedSize() {
		return expectedSize;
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

	public void setExpectedSize(int expectedSize) {
		this.expectedSize = expectedSize;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
