/*
 * Stand-in for common.android.lib.server.LocalHttpServer, the library's local web server that the
 * app starts in MlibroApplication (that library can't be had). Built on NanoHTTPD 2.3.1: it answers
 * on localhost at the given port with the file whose absolute path is the request path, so a lesson
 * loads as http://localhost:8080/<absolute path of its start file>.
 */
package common.android.lib.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

public class LocalHttpServer extends NanoHTTPD {

	public LocalHttpServer(int port) {
		super("localhost", port);
	}

	/**
	 * The URI (already percent-decoded, without its query) is the file's absolute path; the content
	 * type follows the file extension. A missing file or a folder gives 404.
	 */
	@Override
	public Response serve(IHTTPSession session) {
		File file = new File(session.getUri());
		if (!file.isFile()) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + session.getUri());
		}
		try {
			return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
					new FileInputStream(file), file.length());
		} catch (IOException e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
		}
	}
}
