/*
 * Wizard page that lists server hosts from the catalog. The first entry is checked and stored at
 * once. Each tap stores the chosen entry as the server preference and resets the app's server. A
 * null catalog leaves the list unbuilt.
 */
package pl.garrevo.mlibro.activity;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.util.PreferenceStore;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.LanguageCatalog;

public class WizardFragment3 extends ListFragment {
	private LanguageCatalog serverConfig;

	private void setupList() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, serverConfig.getHosts());
		setListAdapter(adapter);

		final ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemChecked(0, true);

		// Stores the first server without a tap, so a choice exists even if the page is passed
		// over.
		selectServer(0);
	}

	private void selectServer(int position){
		// The list shows hosts but stores the title at the same position, so getHosts and
		// getTitles must match in order and length.
		String server = serverConfig.getTitles().get(position);
		PreferenceStore.putString(getActivity(), "pref_server", server);
		AppConfig.resetServer(getActivity());
	}

	public void setServerConfig(LanguageCatalog serverConfig) {
		this.serverConfig = serverConfig;
		if (serverConfig!=null) {
			setupList();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.wizard_list, container, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		selectServer(position);
	}
}
