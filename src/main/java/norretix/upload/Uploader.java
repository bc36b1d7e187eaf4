/*
 * Uploads the content behind an Android Uri in two steps. fetchUploadUrl sends a GET to the
 * request's URL and reads the upload_url field of the JSON reply. uploadFile then POSTs the
 * content to that URL as a multipart form-data body and returns the reply's uploaded_file_id
 * field. The request's headers go on both calls. A non-200 status or an exception at either step
 * makes upload return null, and the second step is skipped when the first fails.
 */
package norretix.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import app.util.AppLogger;
import app.util.FileUtils;
import app.util.NetworkUtils;
import norretix.exception.NorretixException;
import norretix.model.Header;
import norretix.model.Request;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Uploader {

	/**
	 * The same fixed boundary goes into the Content-Type header and the body delimiters, and the
	 * two must match.
	 */
	String boundary = "28845355101520069671423038086";
	
	private String parseJsonField(String json, String key) throws JSONException {
		
		// getString throws JSONException when the key is absent, and the caller's catch turns that
		// into null.
		return new JSONObject(json).getString(key);
	}
	
	private void applyHeaders(HttpURLConnection conn, List<Header> headers) {
		
	    if (headers != null) {
	    	for (Header header : headers) {
	    		conn.setRequestProperty(header.getName(), header.getValue());
	    	}
	    }
	}
	
	private long writeMultipartFile(InputStream in, OutputStream os, String type) throws IOException {

		long transfered = 0;
		
		int bufferSize = 8192;
   	    int bytes = 0;
   	    byte[] buffer = new byte[bufferSize];

   	    // The part header is the delimiter line, a disposition naming field and filename both
   	    // file, the content type, then a blank line before the raw bytes; lines end in a bare
   	    // newline.
   	    String header = "--"+ boundary +"\n";
	    os.write((header).getBytes());
	    os.write(("Content-Disposition: form-data; name=\"file\"; filename=\"file\"\n").getBytes());
	    // A null type from the resolver is written as the text null.
	    os.write(("Content-Type: "+type+"\n").getBytes());
	    os.write(("\n").getBytes());
	    os.flush();

	    BufferedInputStream bis = new BufferedInputStream(in, bufferSize);
	    try {
	    	while ((bytes= bis.read(buffer)) != -1) {
		    	transfered += bytes;
		    	os.write(buffer, 0, bytes); }

	    	// The closing delimiter is the boundary followed by two dashes, which ends the
	    	// multipart body.
	    	String footer = "\n--"+ boundary +"--\n";
	    	os.write(footer.getBytes(Charset.defaultCharset()));

		} finally {
			bis.close();
			// Closing the connection's output here comes before the caller reads the response
			// code.
			if (os != null) { os.flush(); os.close(); }
		}
		// The count covers only the file bytes, not the part header or the footer.
		return transfered;
	}
	
	private String fetchUploadUrl(Request request) {

       	HttpURLConnection conn = null;

       	try {
       		
			String url = request.getUrl();
	
			conn = NetworkUtils.openConnectionFor(request);
	
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setDefaultUseCaches(false);
			applyHeaders(conn, request.getHeaders());
			
			int status = NetworkUtils.getResponseCodeWithTimeout(conn);
			
		    if (status == 200) AppLogger.debug("NORRETIX", "GET code: "+status+"; url: "+url);
		    else AppLogger.warn("NORRETIX", "GET code: "+status+"; url: "+url);
				           	     
		    if (status == 200) {
	    	     return parseJsonField(
	    	    		 FileUtils.readStream(conn.getInputStream(), 512),
	    	    		 "upload_url"
	    	    	);
		    }
       	} catch (Exception e) { new NorretixException(e); }
       	finally { if (conn != null) { try { conn.disconnect(); } catch (Exception e) { new NorretixException(e); }} }
       	return null;
	} 
	
	private String uploadFile(Context context, Request request, String url, Uri uri) {

       	HttpURLConnection conn = null;
       	
       	try {

           	// The upload URL from the first step is opened plainly, and the request's headers are
           	// then added by applyHeaders.
           	conn = NetworkUtils.openConnection(url);
           	
           	conn.setRequestMethod("POST");
           	
           	conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
           	conn.setRequestProperty("Connection", "keep-alive");
			applyHeaders(conn, request.getHeaders());
           	
           	conn.setDoOutput(true);
           	conn.setDoInput(true);
           	conn.setDefaultUseCaches(false);

            long size = 0;
           	OutputStream os = NetworkUtils.getOutputStreamWithTimeout(conn);
           	if (os != null)
           	{
        	    ContentResolver cr = context.getContentResolver();
        	    
        	    // writeMultipartFile closes this stream in its finally block.
        	    InputStream is  = cr.openInputStream(uri);
        	    String 		type = cr.getType(uri);
        	    
        	    size = writeMultipartFile(is, os, type);	 	     
           	}
           	
           	// 601 when no output stream could be opened
           	int status = 601;
           	
           	if (os != null)
           	{         	
           		status = NetworkUtils.getResponseCodeWithTimeout(conn);
           	}

           	if (status == 200) AppLogger.debug("NORRETIX", "UPLOAD code: "+status+"; url: "+url+"; size: "+size);
           	else AppLogger.warn("NORRETIX", "UPLOAD code: "+status+"; url: "+url+"; size: "+size);
           	
     	    // The uploaded file id is read from the reply only on a 200; any other status returns
     	    // null.
     	    if (status == 200) {
	    	     return parseJsonField(
	    	    		 FileUtils.readStream(conn.getInputStream(), 512),
	    	    		 "uploaded_file_id"
	    	    	);
		    }
       	}
       	catch (Exception e) { new NorretixException(e); }
       	finally { if (conn != null) { try { conn.disconnect(); } catch (Exception e) { new NorretixException(e); }} }
       	return null;
	} 	
	
	public String upload(Context context, Request request, Uri uri) {
		
       	String fileId = null;
       	String uploadUrl = fetchUploadUrl(request);
       	
       	// A null upload URL means the GET step failed, so no POST is tried.
       	if (uploadUrl != null) {       		
		   	fileId = uploadFile(context, request, uploadUrl, uri);
       	}
       	return fileId;
	}
}
