/*
 * Wizard page that lists languages. setServerConfig fills the list from the server catalog, or
 * from the app's built-in arrays when the catalog is null or has no sources or language codes. The
 * first entry is checked and stored at once. Each tap stores the chosen language code and resets
 * the app language.
 */
package pl.garrevo.mlibro.activity;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.util.PreferenceStore;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.LanguageCatalog;

public class WizardFragment2 extends ListFragment {
	private String[] languageNames;
	/**
	 * Runs parallel to languageNames: the same index gives the name shown and the code stored.
	 */
	private String[] languageValues;

	private void setupList() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, languageNames);
		setListAdapter(adapter);

		final ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemChecked(0, true);

		// Stores the first language right away, so a preference exists even if the user never
		// taps.
		selectLanguage(0);
	}

	private void selectLanguage(int pos) {
		String language = languageValues[pos];
		PreferenceStore.putString(getActivity(), "pref_language", language);
		AppConfig.resetLanguage(getActivity());
		updateLabel();
	}

	private void updateLabel() {
		// Looked up in the activity, because the label belongs to the next wizard page.
		TextView label = (TextView)getActivity().findViewById(R.id.wizard3_label);
		label.setText(R.string.select_server);
	}

	public void setServerConfig(LanguageCatalog catalog) {
		if (catalog==null || catalog.getSources().isEmpty() || catalog.getLanguageCodes().length==0) {
			languageNames = getResources().getStringArray(R.array.prefLanguage);
			languageValues = getResources().getStringArray(R.array.prefLanguageValues);
		}
		else {
			languageNames = catalog.getLanguageNames();
			languageValues = catalog.getLanguageCodes();
		}

		setupList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.wizard_list, container, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		selectLanguage(position);
	}
}
