/*
 * Lists player archives loaded from files and, after a confirmation dialog, asks ServiceLauncher
 * to start the player archive for the tapped item's title. onCreate attaches the empty view and
 * calls loadArchiveList, which reads on a background thread and fills the list on the main thread.
 * Back and Home return to SettingsActivity and close this screen.
 */
package pl.garrevo.mlibro.activity;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import norretix.exception.NorretixException;
import pl.garrevo.lib.ui.DialogHelper;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.data.FileDataLoader;
import pl.garrevo.mlibro.endpoint.PlayerSourceVariant;
import pl.garrevo.mlibro.model.ResultList;
import pl.garrevo.mlibro.model.TitledItem;
import pl.garrevo.mlibro.service.ServiceLauncher;

public class SettingsPlayerArchiveActivity extends ListActivityBase {

	/**
	 * Loading runs in doInBackground with a PlayerSourceVariant, and the result is cast to
	 * ResultList. A null result sets a null adapter, which a ListView treats as empty, so the
	 * empty view set in onCreate stays visible.
	 */
	public void loadArchiveList() {
		new AsyncTask<Void, Void, ResultList>() {
			@Override
			protected ResultList doInBackground(Void... params) {
				FileDataLoader loader = new FileDataLoader(SettingsPlayerArchiveActivity.this, new PlayerSourceVariant());
				return (ResultList) loader.loadIfAvailable(true);
			}

			@Override
			protected void onPostExecute(ResultList result) {
				ArrayAdapter<TitledItem> adapter = null;
				if (result != null) {
					adapter = new ArrayAdapter<TitledItem>(SettingsPlayerArchiveActivity.this, android.R.layout.simple_list_item_1, result.getItems());
				}
				setListAdapter(adapter);
			}

		}.execute(new Void[0]);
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
			setContentView(R.layout.settings_player_archive_list);
			NavigationHelper.initToolbarRes(this, R.string.pref_label_player_archive);
			// Set before loadArchiveList, so an empty or failed load shows the listMessage view.
			getListView().setEmptyView(findViewById(R.id.listMessage));
			loadArchiveList();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// item is final so the listener can use it. The dialog text uses item.label(), while
			// the service gets item.getTitle().
			final TitledItem item = (TitledItem) parent.getItemAtPosition(position);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ServiceLauncher.startPlayerArchive(SettingsPlayerArchiveActivity.this, item.getTitle());
				}
			};
			String title = getString(R.string.pref_label_player_archive);
			// The resource string is a format pattern with one slot, which is filled with the
			// item's label.
			String message = String.format(getString(R.string.pref_label_player_archive_install_question), item.label());
			DialogHelper.showConfirmDialog(this, title, message, listener, null).show();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}
}
