/*
 * Static helpers for the content server list. A default catalog is loaded from a file and extended
 * with custom URLs kept as a string set in PreferenceStore. Lookups find the current AppConfig
 * server in that catalog, and network fetches go through RemoteSync. saveCustomServer,
 * removeCustomServer and buildServerCatalog share the pref_server_custom_list key.
 */
package pl.garrevo.mlibro.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.util.HashUtils;
import app.util.NetworkUtils;
import app.util.PreferenceStore;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.data.DataSync;
import pl.garrevo.mlibro.data.FileDataLoader;
import pl.garrevo.mlibro.endpoint.InstancesSource;
import pl.garrevo.mlibro.model.LanguageCatalog;
import pl.garrevo.mlibro.model.Source;
import pl.garrevo.mlibro.request.DefaultServerRequest;

public class ServerPrefs {

	public static void saveCustomServer(Context context, String url) {
		String key = "pref_server_custom_list";
		PreferenceStore.addToStringSet(context, key, url);
	}

	/**
	 * Returns -1 with no alert when no network is available; otherwise it returns RemoteSync's
	 * status, as fetchAllServers does with getServerCode.
	 */
	public static int fetchDefaultServers(Context context) {
		boolean showAlertDialog = false;
		boolean isNetworkAvailable = NetworkUtils.isNetworkAvailableOnUiThread(context, showAlertDialog);
		if (isNetworkAvailable) {
			RemoteSync remote = new RemoteSync(context);
			return remote.getStatus();
		}
		return -1;
	}

	public static int fetchAllServers(Context context) {
		boolean showAlertDialog = false;
		boolean isNetworkAvailable = NetworkUtils.isNetworkAvailableOnUiThread(context, showAlertDialog);
		if (isNetworkAvailable) {
			RemoteSync remote = new RemoteSync(context);
			return remote.getServerCode();
		}
		return -1;
	}

	public static LanguageCatalog loadServerList(Context context) {
		DefaultServerRequest request = new DefaultServerRequest(context);
		DataSync task = new DataSync(context, request);
		return (LanguageCatalog) task.loadData();
	}

	public static String getServerHash() {
		String serverUrl = AppConfig.getServerUrl();
		String serverToken = HashUtils.hexHash(serverUrl, 8);
		return serverToken;
	}

	/**
	 * Calls loadIfAvailable with false for expired. A null catalog is returned as null, and no
	 * custom entries are added then. Each stored URL becomes a Source added through
	 * addSourceEntry.
	 */
	public static LanguageCatalog buildServerCatalog(Context context) {
		InstancesSource defaultSource = new InstancesSource();
		FileDataLoader manager = new FileDataLoader(context, defaultSource);
		boolean isExpired = false;
		LanguageCatalog infoList = (LanguageCatalog) manager.loadIfAvailable(isExpired);
		if (infoList != null) {
			String key = "pref_server_custom_list";
			Set<String> customList = PreferenceStore.getStringSet(context, key);
			if (customList != null) {
				for (String item : customList) {
					Source source = new Source(item);
					infoList.addSourceEntry(source);
				}
			}
		}
		return infoList;
	}

	/**
	 * Rebuilds the catalog on each call and returns the first source whose title equals the
	 * current server URL, or null.
	 */
	public static Source findCurrentServer(Context context) {
		String serverUrl = AppConfig.getServerUrl();
		LanguageCatalog customList = buildServerCatalog(context);
		ArrayList<Source> serverList = customList.getSources();
		for (Source item : serverList) {
			String title = item.getTitle();
			if (serverUrl.equals(title)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Example: titles [a, b, c] with server b give 1; a server missing from the list gives 0, the
	 * same as a match on the first title.
	 */
	public static int indexOfCurrentServer(LanguageCatalog customList) {
		int textIndex = 0;
		List<String> serverList = customList.getTitles();
		String serverUrl = AppConfig.getServerUrl();
		for (int i = 0; i < serverList.size(); i += 1) {
			String item = serverList.get(i);
			if (serverUrl.equals(item)) {
				textIndex = i;
				break;
			}
		}
		return textIndex;
	}

	public static void removeCustomServer(Context context, String serverUrl) {
		String key = "pref_server_custom_list";
		PreferenceStore.removeFromStringSet(context, key, serverUrl);
	}

}
