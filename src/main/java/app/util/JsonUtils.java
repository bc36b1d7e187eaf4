/*
 * Small org.json helpers that serialize a map, find an object by an id field inside a named array,
 * and write JSON to a file.
 */
package app.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	
	public static String mapToJson(Map<String, Object> map){
		JSONObject json = null;
		try {
			json = new JSONObject();
			for(String key : map.keySet()){
				// put with a null value removes the key, so null map values are omitted; a
				// JSONException, such as one for a NaN number, makes the method return null.
				json.put(key, map.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return json != null ? json.toString() : null;
	}
	
	public static JSONObject findJsonObject(JSONObject json, String grupoName, String keyIdName, String keyId) throws JSONException{
		 JSONArray res = json.getJSONArray(grupoName);
		 int len = res.length();
		 for(int i=0; i<len; i++){
			 JSONObject catObj = res.getJSONObject(i);
			 // The first element whose field, read as a string, equals keyId is returned; a
			 // missing array or a non-object element throws JSONException.
			 String idCat = catObj.optString(keyIdName);
			 if(idCat.equals(keyId))
				 return catObj;
		 }
		 
		 return null;
	}
	
	public static void writeJsonToFile(JSONObject json, File file) throws IOException {
		// The file is overwritten in the platform default charset and is closed even if the write
		// fails.
		FileWriter w = new FileWriter(file);
		try{
			w.write(json.toString());
			w.flush();
		} finally {
			try {
				w.flush();
			} finally {
				w.close();
			}
		}
	}
}
