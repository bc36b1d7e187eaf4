/*
 * POSTs the string content of a Request as a text/xml body and returns the HTTP status. The
 * connection comes from NetworkUtils with the request's headers applied. copyStream writes the
 * UTF-8 bytes of the content into the connection output, and then the response code is read. Two
 * codes outside the HTTP range are returned: 601 when no output stream was obtained, and 600 when
 * any exception was thrown.
 */
package norretix.upload;

import app.util.AppLogger;
import app.util.NetworkUtils;
import norretix.exception.NorretixException;
import norretix.model.Request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class StringXmlUploader {

	/**
	 * Copies in 8192-byte chunks and returns the byte count. Both streams are closed in finally,
	 * which closes the connection's output before the status is read.
	 */
	private long copyStream(InputStream is, OutputStream os) throws IOException {

		long transfered = 0;
		
		int bufferSize = 8192;
	    int bytes = 0;
	    byte[] buffer = new byte[bufferSize];

	    BufferedInputStream  bis = new BufferedInputStream(is, bufferSize);
	    BufferedOutputStream bos = new BufferedOutputStream(os);

	    try {
	    	while ((bytes= bis.read(buffer)) != -1) {
		    	transfered += bytes;
		    	bos.write(buffer, 0, bytes); }
	    }
	    finally {
	    	bis.close();
	    	bos.close(); }
	    
		return transfered;
	}

	public int upload(Request request) {

       	HttpURLConnection conn = null;
       	
       	try {

       		String url = request.getUrl();
       		// The XML body is taken from content; a null value throws and yields 600.
       		String xml = request.getContent();
       			
           	conn = NetworkUtils.openConnectionWithHeaders(url, request);
           	
           	conn.setRequestMethod("POST");
           	
           	conn.setRequestProperty("Content-Type", "text/xml");
           	
           	conn.setDoOutput(true);
           	conn.setDefaultUseCaches(false);

            long size = 0;
           	OutputStream os = NetworkUtils.getOutputStreamWithTimeout(conn);
           	if (os != null)
           	{           	    
        	    // The XML is encoded as UTF-8 first, so size counts bytes, not characters; e.g.
        	    // ten characters, two of them two bytes long, give 12.
        	    size = copyStream(new ByteArrayInputStream(xml.getBytes("UTF-8")), os);
           	}
           	
           	// 601 when no output stream could be opened
           	int status = 601;
           	
           	if (os != null)
           	{         	
           		status = NetworkUtils.getResponseCodeWithTimeout(conn);
           	}

           	if (status == 200) AppLogger.debug("NORRETIX", "UPLOAD code: "+status+"; url: "+url+"; size: "+size);
           	else AppLogger.warn("NORRETIX", "UPLOAD code: "+status+"; url: "+url+"; size: "+size);
           	     
     	    return status;
       	}
       	catch (Exception e) { new NorretixException(e); }
       	finally { if (conn != null) { try { conn.disconnect(); } catch (Exception e) { new NorretixException(e); }}
       	}
       	// Reached only through the catch, since every path through the try returns.
       	return 600; // internal status code
	}
}
