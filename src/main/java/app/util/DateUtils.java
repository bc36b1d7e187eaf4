/*
 * Static helpers for parsing, comparing and formatting dates, built mostly around the zone-less
 * pattern yyyy-MM-dd'T'HH:mm:ss, which is read and written in the device's default time zone.
 */
package app.util;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DateUtils {
	public static int compareWithToday(String eventDate, String format) { // negative if before today, 0 if same as today, positive if after today
		int status = 0;
		DateFormat dateFormat = new SimpleDateFormat(format);
		Date date = null;
		
		try {
			date = dateFormat.parse(eventDate);
			Calendar eventCal = Calendar.getInstance();
			eventCal.setTime(date);
			
			Calendar todayCal = Calendar.getInstance();
			todayCal.set(Calendar.HOUR_OF_DAY, 0);
			todayCal.set(Calendar.MINUTE, 0);
			todayCal.set(Calendar.SECOND, 0);
			todayCal.set(Calendar.MILLISECOND, 0);
			
			// Compares against today's midnight, so an event at 10:00 today yields a positive
			// value and only exact midnight gives 0; a parse failure leaves status at 0.
			status = eventCal.compareTo(todayCal);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return status;
	}
	
	public static Date parseIsoDate(String date){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date parsed = null;
    	try{
    		// A null or unparsable string throws inside the try and is returned as null.
    		parsed = formatter.parse(date);
    	} catch(Exception e){
    		// unparsable input yields null
    	}
    	return parsed;
	}
	
	public static String reformatDate(String desiredFormat, String isoDate){
		java.util.Date date = parseIsoDate(isoDate);
		// Unparsable input is passed back unchanged rather than dropped.
		if(date != null) 
			return new SimpleDateFormat(desiredFormat).format(date);
		else
			return isoDate;
	}
	
	/**
	 * Example: 3723456 ms gives 3723 s, then 1 h, 2 min and 3 s, so "01:02:03"; hours never wrap,
	 * so 25 hours prints "25:00:00".
	 */
	public static String formatDuration(long milis) {
	    long sek = milis / 1000;
	    long h = sek / 3600;
	    sek -= h * 3600;
	    long m = sek / 60;
	    sek -= m * 60;
	    long s = sek;

	    return String.format("%02d:%02d:%02d", h, m, s);
	}
	
	public static String formatIsoDate(Date date){
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}
	
	public static String nowIsoString(){
		return formatIsoDate(new Date());
	}
	
}
