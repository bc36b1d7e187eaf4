/*
 * Thin wrappers over the default SharedPreferences for single strings and string sets. Every write
 * uses apply, so memory is updated at once and the disk write is queued asynchronously.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class PreferenceStore {

    public static void addToStringSet(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The set returned by getStringSet must not be modified, so it is copied before adding. A
        // value already present leaves the set unchanged.
        Set<String> set = new HashSet<String>(prefs.getStringSet(key, new HashSet<String>()));
        set.add(value);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, set);
        editor.apply();
    }

    public static String getString(Context context, String key) {
        // Returns null when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static Set<String> getStringSet(Context context, String key) {
        // Returns the stored set itself, or null when the key is absent; callers must treat it as
        // read-only.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(key, null);
    }

    public static void removeFromStringSet(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> set = new HashSet<String>(prefs.getStringSet(key, new HashSet<String>()));
        set.remove(value);

        SharedPreferences.Editor editor = prefs.edit();
        // An emptied set removes the key, so getStringSet then returns null rather than an empty
        // set.
        if (set.isEmpty()) {
            editor.remove(key);
        } else {
            editor.putStringSet(key, set);
        }
        editor.apply();
    }

    public static void remove(Context context, String key){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(key);
        editor.apply();
    }

    public static void putString(Context context, String key, String value){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key,value);
        editor.apply();
    }
}
