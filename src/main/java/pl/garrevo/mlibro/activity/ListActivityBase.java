/*
 * Base activity that finds its list view lazily by android.R.id.list and routes item clicks to the
 * subclass's onItemClick.
 */
package pl.garrevo.mlibro.activity;

import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity base backed by the list view with id android.R.id.list
 */
public abstract class ListActivityBase
	extends AppCompatActivity
	implements AdapterView.OnItemClickListener {

	/*
	 * Fields
	 */
	private ListView listView;

	/*
	 * Protected methods
	 */
	protected ListAdapter getWrappedAdapter()	{

		ListAdapter adapter = getListView().getAdapter();
		// ListView wraps its adapter in a HeaderViewListAdapter once headers or footers are added;
		// unwrapping returns the adapter that was originally set.
		if (adapter instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)adapter;
			adapter = headerAdapter.getWrappedAdapter();
		}
		return adapter;
	}

	protected ListView getListView() {

		// The first call must come after the layout holding android.R.id.list is set, because the
		// view is looked up only once and then cached.
		if (listView == null) {
			listView = (ListView)findViewById(android.R.id.list);
			listView.setOnItemClickListener(this);
		}
		return listView;
	}

	protected void setListAdapter(ListAdapter adapter)	{

		getListView().setAdapter(adapter);
	}
}
