/*
 * Network helpers: connectivity checks that can show a toast, plus HttpURLConnection and
 * DownloadManager request builders that carry the same Authorization and custom headers. Blocking
 * calls run on a one-off executor so they can be abandoned after a timeout. The ping-based checks
 * first require an active network and then ask InternetChecker, whose cached per-minute result
 * they share. Both ping checks are static synchronized, so they run one at a time. Timeouts and
 * failures become null or pseudo status codes rather than exceptions.
 */
package app.util;

import pl.garrevo.mlibro.R;
import norretix.exception.NorretixException;
import norretix.model.Header;
import norretix.model.Request;
import norretix.model.Source;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NetworkUtils {
	public static boolean isNetworkAvailableWithToast(Context context, Handler uiHandler, boolean showToast){
		ConnectivityManager connectivityManager 
        = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
		// Only checks that an active network entry exists, not whether it actually reaches the
		// internet.
		boolean canConnect = connectivityManager.getActiveNetworkInfo() != null;
		if(!canConnect && showToast)
			uiHandler.post(new Runnable(){
				public void run(){
					Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
				}
			});
		return canConnect;
	}
	
	public static boolean isNetworkAvailableOnUiThread(Context context, boolean showToast){
		ConnectivityManager connectivityManager 
        = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
		boolean canConnect = connectivityManager.getActiveNetworkInfo() != null;
		if(!canConnect && showToast)
			((Activity)context).runOnUiThread(new Runnable(){
				public void run(){
					Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
				}
			});
		return canConnect;
	}
	
	public static synchronized boolean isOnlineWithPing(Context context, Handler uiHandler, boolean showToast){
		boolean canConnect = isNetworkAvailableWithToast(context, uiHandler, showToast);
		boolean canPing = false;
		if(canConnect){
			// Skipped when there is no network, so the cached ping state is left untouched in that
			// case.
			canPing = InternetChecker.isGoogleReachable();
		}
		
		// A separate message distinguishes a network with a failed probe from no network at all,
		// which was already reported above.
		if(canConnect && !canPing && showToast)
			uiHandler.post(new Runnable(){
				public void run(){
					Toast.makeText(context, context.getString(R.string.no_internet_timeout), Toast.LENGTH_SHORT).show();
				}
			});
		
		return canConnect && canPing ? true : false;
	}
	
	public static synchronized boolean isOnlineWithPingOnUiThread(Context context, boolean showToast){
		boolean canConnect = isNetworkAvailableOnUiThread(context, showToast);
		boolean canPing = false;
		if(canConnect){
			canPing = InternetChecker.isGoogleReachable();
		}
		
		if(canConnect && !canPing && showToast)
			((Activity)context).runOnUiThread(new Runnable(){
				public void run(){
					Toast.makeText(context, context.getString(R.string.no_internet_timeout), Toast.LENGTH_SHORT).show();
				}
			});
		
		return canConnect && canPing ? true : false;
	}
	
	public static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setUseCaches(false);
		// 90 s for both the connect and read phases; caching is off so every call reaches the
		// server.
		conn.setConnectTimeout(90 * 1000);
		conn.setReadTimeout(90 * 1000);
		return conn;
	}
	
	public static HttpURLConnection openConnectionFor(Request request) throws IOException {
		return openConnection(request.getUrl());
	}
	
	public static HttpURLConnection openConnectionWithHeaders(String url, Request request) throws IOException {
		// Opens the url argument rather than request.getUrl(); request supplies only credentials
		// and headers.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setUseCaches(false);
		conn.setConnectTimeout(90 * 1000);
		conn.setReadTimeout(90 * 1000);
		
		// getCredentials() supplies the Source whose key becomes the Basic credential; no Authorization
		// header is set when it is null.
		Source source = request.getCredentials();
		if(source != null)
			conn.setRequestProperty("Authorization", "Basic "+source.getKey());
		
		List<Header> headers = request.getHeaders();
		// Custom headers are set after Authorization, and setRequestProperty replaces values, so a
		// header named Authorization in the list overrides the Basic one.
		if(headers != null) 
			for (Header header : headers) {
				conn.setRequestProperty(header.getName(), header.getValue());
			}
		
		return conn;
	}
	
	public static OutputStream getOutputStreamWithTimeout(final HttpURLConnection connection){
		OutputStream outputStream = null;
		ExecutorService service = Executors.newSingleThreadExecutor();
		
		class GetOutputStreamTask implements Callable<OutputStream> {
            @Override
            public OutputStream call() throws IOException {
                // getOutputStream can block while connecting, so it runs on the executor thread;
                // output must already be enabled on the connection, or the task fails and null is
                // returned.
                return connection.getOutputStream();
            }
        }
		
		Future<OutputStream> future = service.submit(new GetOutputStreamTask());
		try {
			// Waits up to 90 s; a timeout, interrupt or failure leaves outputStream null, which
			// callers must check.
			outputStream = future.get(90 * 1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			new NorretixException(e, false);
		}
		
		// shutdown does not interrupt the task, so a stuck getOutputStream keeps running on its
		// thread after the timeout.
		service.shutdown();
		
		return outputStream;
	}
	
	public static DownloadManager.Request buildDownloadRequest(String url, Request request) {
		DownloadManager.Request downloadManagerRequest = new DownloadManager.Request(Uri.parse(url));
		
		Source source = request.getCredentials();
		if(source != null)
			downloadManagerRequest.addRequestHeader("Authorization", "Basic "+source.getKey());
		
		// Unlike setRequestProperty above, addRequestHeader appends to the header list rather than
		// replacing an entry.
		List<Header> headers = request.getHeaders();
		if(headers != null) 
			for (Header header : headers) {
				String key = header.getName();
				String value = header.getValue();
				downloadManagerRequest.addRequestHeader(key, value);
				AppLogger.debug("NORRETIX", "DOWNLOAD MANAGER request prop key: " + key + "; value: " + value);
			}
			
		return downloadManagerRequest;
	}
	
	public static int getResponseCodeWithTimeout(HttpURLConnection conn) {
		// 91 s, one second beyond the 90 s connect and read timeouts set by openConnection.
		return getResponseCodeWithTimeout(conn, 91 * 1000);
	}
	
	// pseudo status codes: 600 interrupted, 502 request failed, 599 timed out
	public static int getResponseCodeWithTimeout(HttpURLConnection conn, int timeout) {
		// Every exit path below assigns a value, so the initial 0 is never returned.
		int responseCode = 0;
		
		ExecutorService service = Executors.newSingleThreadExecutor();
		
		class ResponseCodeTask implements Callable<Integer> {
            @Override
            public Integer call() throws IOException {
                // getResponseCode sends the request if needed and blocks until the status line
                // arrives, so it runs on the executor thread.
                return conn.getResponseCode();
            }
        }
		
		Future<Integer> future = service.submit(new ResponseCodeTask());
		try {
		    // Example: with timeout 3000 and no reply within 3 s, the wait ends in
		    // TimeoutException and 599 is returned; an IOException inside the task arrives as
		    // ExecutionException and gives 502.
		    responseCode = future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			new NorretixException(e, false);
			responseCode = 600;
		} catch (ExecutionException e) {
			new NorretixException(e, false);
			responseCode = 502;
		} catch (TimeoutException e) {
			new NorretixException(e, false);
			responseCode = 599;
		}
		
		// The task is not cancelled; an unfinished call keeps running after shutdown.
		service.shutdown();
		
		return responseCode;
	}
	
	public static boolean isOnMobileNetwork(Context context) {
		ConnectivityManager connectivityManager 
        = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		
		// False when there is no active network, and also for Wi-Fi or any other non-mobile type.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
