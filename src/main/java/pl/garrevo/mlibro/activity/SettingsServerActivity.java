/*
 * Lets the user pick, add and remove servers in a single-choice list built from a LanguageCatalog
 * supplied by ServerPrefs. loadSelectedServer rebuilds the catalog and the checked index, and
 * refreshServerList must follow it to redraw; every add or remove runs that pair. Choosing a
 * server stores its title under pref_server, resets AppConfig's server and opens the login screen.
 * When a user is logged in, it first asks for confirmation and clears the session.
 */
package pl.garrevo.mlibro.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import norretix.exception.NorretixException;
import app.util.PreferenceStore;
import pl.garrevo.lib.ui.DialogHelper;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.LanguageCatalog;
import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.sync.ServerPrefs;

public class SettingsServerActivity extends ListActivityBase {

	/**
	 * A list position from the host adapter is used as an index into getTitles, so the two lists
	 * are used in the same order.
	 */
	private LanguageCatalog serverConfig;

	/**
	 * Index of the current server in serverConfig; it is used to restore the check mark after a
	 * cancelled change.
	 */
	private int selectedIndex;

	@SuppressLint("DefaultLocale")
	private String normalizeUrl(String url) {
		url = url.toLowerCase().trim();
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	private void refreshServerList() {
		// A new adapter is built on every call, so the list always reflects the current catalog.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				serverConfig.getHosts());
		setListAdapter(adapter);

		ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// setItemChecked comes after setChoiceMode because a ListView keeps checked states only
		// when a choice mode is set.
		list.setItemChecked(selectedIndex, true);
	}

	private void loadSelectedServer() {
		serverConfig = ServerPrefs.buildServerCatalog(this);
		selectedIndex = ServerPrefs.indexOfCurrentServer(serverConfig);
	}

	private void saveServer(final int position) {
		// Stores the title at that position, not the host text shown in the list.
		String key = serverConfig.getTitles().get(position);
		PreferenceStore.putString(SettingsServerActivity.this, "pref_server", key);
		AppConfig.resetServer(this);
	}

	private void showAddServerDialog() {
		String title = getString(R.string.server_add);
		final EditText edit = (EditText) getLayoutInflater().inflate(R.layout.dialog_edittext, null).findViewById(R.id.edittext);
		edit.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		edit.setText("https://");
		// Puts the cursor at index 8, just past the eight-character scheme prefix set on the line
		// above, so typing continues after it.
		edit.setSelection(8);

		DialogHelper.showInputDialog(this, title, null, edit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The typed text is normalized before it is stored, so stored addresses are lower
				// case and carry no trailing slash.
				String url = normalizeUrl(edit.getText().toString());
				ServerPrefs.saveCustomServer(SettingsServerActivity.this, url);
				loadSelectedServer();
				refreshServerList();
			}
		}).show();
	}

	private void onServerChosen(final int position) {
		try {
			// With a session, the change waits for confirmation. Confirming saves the server,
			// clears the session and opens Screen1Login. Cancelling re-checks selectedIndex, so
			// the list again shows the server still in use.
			if (LoginHelper.isLoggedIn(this)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveServer(position);
						LoginHelper.clearSession(SettingsServerActivity.this);
						Intent intent = new Intent(SettingsServerActivity.this, Screen1Login.class);
						startActivity(intent);
					}
				};
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getListView().setItemChecked(selectedIndex, true);
					}
				};
				DialogHelper.showConfirmDialog(this, getString(R.string.server_title), getString(R.string.server_message), listener,
						cancelListener).show();
			}
			else {
				// Without a session, the server is saved and the login screen opened at once.
				saveServer(position);
				startActivity(new Intent(SettingsServerActivity.this, Screen1Login.class));
			}
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	private void showRemoveServerDialog() {
		String title = getString(R.string.server_remove);
		// A message is shown only when getAllTitles is empty; otherwise null is passed.
		String message = serverConfig.getAllTitles().isEmpty() ? getString(R.string.server_remove_no_server) : null;
		// Passed to the multi-choice dialog and read by the listener, which removes each URL it
		// holds.
		final List<String> selected = new ArrayList<String>();
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (String url : selected) {
					ServerPrefs.removeCustomServer(SettingsServerActivity.this, url);
				}
				// Reloading first gives selectedIndex for the catalog after removal, and
				// saveServer then stores the title at that index, so the stored server matches the
				// checked row.
				loadSelectedServer();
				saveServer(selectedIndex);
				refreshServerList();
			}
		};
		DialogHelper.showMultiChoiceDialog(this, title, message, serverConfig.getAllUrls(), selected, listener).show();
	}

	@Override
	public void onBackPressed() {
		NavigationHelper.returnToSettings(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppConfig.initApp(this);
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.settings_server_list);
			NavigationHelper.initToolbarRes(this, R.string.pref_label_server);
			loadSelectedServer();
			refreshServerList();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_server_view_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onServerChosen(position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return false;
		case R.id.server_add_view_settings:
			showAddServerDialog();
			return false;
		case R.id.server_remove_view_settings:
			showRemoveServerDialog();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}
}
