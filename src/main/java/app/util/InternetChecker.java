/*
 * Checks real internet reachability with a short HTTP probe; the result is cached in static fields
 * and refreshed at most once per clock minute.
 */
package app.util;

import norretix.exception.NorretixException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class InternetChecker {
	private static String lastPingKey;
	private static boolean pingResult;
	
	// the ping runs at most once per minute; otherwise the last result is reused
	private static boolean hasKeyChanged(){
		// The key carries no date and no zero padding, so 09:05 gives 9_5; it is stored before the
		// probe runs, so even a failed probe is reused for the rest of that minute.
		String key = currentMinuteKey();
		if(!key.equals(lastPingKey)){
			lastPingKey = key;
			return true;
		}
		return false;
	}
	
	private static String currentMinuteKey(){
		Calendar c = Calendar.getInstance();
		return (String.valueOf(c.get(Calendar.HOUR_OF_DAY)) + "_" +  String.valueOf(c.get(Calendar.MINUTE)));
	}
	
	public static boolean isGoogleReachable(){
		if(hasKeyChanged()){
			try{
				URL url = new URL(System.getProperty("mlibro.connectivity.check", "http://clients3.google.com/generate_204"));
				HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
				urlc.setRequestProperty("User-Agent", "Android");
				urlc.setRequestProperty("Connection", "close");
				int responseCode = NetworkUtils.getResponseCodeWithTimeout(urlc, 3000);
				// Only HTTP 204 counts as reachable; the 3 s limit makes a slow reply report 599,
				// which counts as false.
				pingResult = responseCode == HttpURLConnection.HTTP_NO_CONTENT;
			} catch (IOException e) {
				new NorretixException(e, false);
				pingResult = false;
			}
			AppLogger.info("NORRETIX","CONNECTION_PING_PASSED: "+ String.valueOf(pingResult));
		}
		return pingResult;
	}
}
