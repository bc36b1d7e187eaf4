/*
 * Static stream and file helpers for byte copying, recursive deletion, extension lookup and
 * whole-content reads and writes. Most failures are wrapped in an NorretixException and end in a null
 * or silent return instead of being thrown; only readStream propagates IOException.
 */
package app.util;

import norretix.exception.NorretixException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {
	
	public static void copyStream(InputStream src, OutputStream dest) {
		try 
		{
			int read;
			byte[] buf = new byte[8192];
			while ((read = src.read(buf)) != -1) {
			    dest.write(buf, 0, read);
			    // Flushes after every chunk, so each chunk reaches the destination before the next
			    // read.
			    dest.flush();
			}
			
		} catch (Exception e) {
			new NorretixException(e);
		} 
		finally{
			// Both streams are closed even after a copy failure, so callers must not reuse either
			// stream.
			try {
				src.close();
				dest.close();
			} catch (IOException e) {
				new NorretixException(e);
			}
		}
	}
	
	public static void deleteFile(File file, String tag){
		// A missing file is skipped silently; tag only prefixes the log line.
		if(file.exists()){
			if(file.delete())
				AppLogger.debug("NORRETIX", tag +" delete_file: "+file.getName());
			else
				AppLogger.warn("NORRETIX", tag +" error_delete_file: "+file.getName());	
		}
	}
	
	public static  int deleteRecursively(File dir){
		int fileCounter = 0;
		boolean success = false;
		if(dir.exists()){
			File[] files = dir.listFiles();
	        // Counts only regular files that were actually deleted, not directories; for example,
	        // a dir holding a.txt and sub/b.txt returns 2.
	        for (int i = 0; i < files.length; i++) {
	            if (files[i].isDirectory()) 
	            	fileCounter = fileCounter + deleteRecursively(files[i]);
	            else {
	            	success = files[i].delete();
	            	if(success)
	            		fileCounter++;
	            }
	        }
	        // The directory itself is removed last, after its contents, and the result of that
	        // delete is not checked.
	        dir.delete();
		}
        return fileCounter;
	} 
	
	public static String getFileExtension(File file) {
	    String fileName = file.getName();
	    // Example: Photo.JPG gives jpg, a.tar.gz gives gz, and a name with no dot gives an empty
	    // string.
	    return (fileName.lastIndexOf('.') >= 0) ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase() : "";
	}
	
	public static String readStream(InputStream in, int bufferSize) throws IOException {
		try{
			// A bufferSize of -1 selects an 8192-char buffer; any other value sizes both the
			// builder and the read buffer.
			StringBuilder result = (bufferSize != -1) ? new StringBuilder(bufferSize) : new StringBuilder();
			// Decodes with the platform default charset, unlike readFileToString, which uses
			// UTF-8.
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			
			char[] buff = (bufferSize != -1) ? new char[bufferSize] : new char[8192];
			int read = 0;
			while((read=r.read(buff)) != -1){
				result.append(buff,0,read);
			}
			return result.toString();
		} finally {
			// The input stream is always closed, even when reading fails.
			in.close();
		}
	}
	
	public static String readFileToString(File file){
	    try (FileInputStream fin = new FileInputStream(file)) {
	    	byte[] buff = new byte[8192];
	    	int bytes;
	    	ByteArrayOutputStream bao = new ByteArrayOutputStream();
	    	while((bytes=fin.read(buff)) != -1){
	    		bao.write(buff,0,bytes);
	    	}
	    	// All bytes are collected first and decoded once, so multi-byte UTF-8 characters split
	    	// across reads stay intact.
	    	String result = bao.toString("UTF-8");
	    	bao.close();
	    	return result;
	    } catch (Exception e){
	    	new NorretixException(e);
	    	return null;
	    }
	}
	
	public static void writeStringToFile(File file, String content)
	{
		try{
			File parent = file.getParentFile();
			// Missing parent directories are created first; an existing file is overwritten.
			if(!parent.exists())
				parent.mkdirs();
			
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(content.getBytes("UTF-8"));
			}
		} catch (Exception e){
			new NorretixException(e);
		}
	}
}
