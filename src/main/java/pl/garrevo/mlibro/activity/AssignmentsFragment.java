/*
 * Shows the user's assignments in a grid and opens the assignment screen for a tapped item.
 * onActivityCreated wires up the grid and starts LoadAssignmentsTask, which parses the assignments
 * off the main thread and installs a fresh adapter. A null result clears the adapter, so the empty
 * message shows instead. A local receiver is registered in onResume and removed in onPause; while
 * registered, it redraws the grid when a lesson install starts or finishes. The tapped assignment
 * is kept in a static field rather than put into the intent.
 */
package pl.garrevo.mlibro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.util.AndroidUtils;
import norretix.exception.NorretixException;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.adapters.AssignmentAdapter;
import pl.garrevo.mlibro.api.EbookList;
import pl.garrevo.mlibro.model.Assignment;
import pl.garrevo.mlibro.sync.SynchroManager;

public class AssignmentsFragment extends Fragment {
	private BroadcastReceiver receiver;
	private IntentFilter receiverFilter;
	private GridView gridView;
	private AssignmentAdapter adapter;
	/**
	 * Static, so the value outlives this fragment instance and can be read through
	 * getSelectedAssignment from any class.
	 */
	private static Assignment selectedAssignment;

	/**
	 * The adapter stays null until the first load finishes, and onResume can run before that
	 * happens.
	 */
	private void refreshAdapter() {
		if (adapter!=null) {
			adapter.notifyDataSetChanged();
		}
	}

	private BroadcastReceiver createReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					// This repeats the two actions registered in createReceiverFilter, so a new
					// action has to be added in both places.
					if (action.equals("mlibro.action.lesson.install.start") || action.equals("mlibro.action.lesson.install.finished")) {
						adapter.notifyDataSetChanged();
					}
				}
				catch (Exception e) {
					new NorretixException(e);
				}
			}
		};
	}

	private IntentFilter createReceiverFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("mlibro.action.lesson.install.start");
		filter.addAction("mlibro.action.lesson.install.finished");
		return filter;
	}

	public static Assignment getSelectedAssignment() {
		return selectedAssignment;
	}

	public static void setSelectedAssignment(Assignment value) {
		selectedAssignment = value;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			gridView = (GridView)getActivity().findViewById(R.id.gridView);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					try {
						// Read from the view's own adapter at the tapped position, so it is the
						// item that was drawn there.
						Assignment assignment = (Assignment)adapterView.getAdapter().getItem(position);
						// Stored before the assignment screen is started.
						setSelectedAssignment(assignment);

						Intent intent = new Intent(getActivity(), Screen2Assignment.class);
						startActivity(intent);
					}
					catch (Exception e) {
						new NorretixException(e);
					}
				}
			});

			// The empty message is looked up in this fragment's view, while the grid is looked up
			// in the activity.
			gridView.setEmptyView(getView().findViewById(R.id.emptyMessage));
			loadAssignments();
		}
		catch (Exception e) {
			new NorretixException(e);
		}

		// Outside the try, so the receiver and filter exist for onResume even when the grid setup
		// throws.
		receiver = createReceiver();
		receiverFilter = createReceiverFilter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)	{
		AppConfig.initApp(getActivity());
		return inflater.inflate(R.layout.screen1_assignments, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		AndroidUtils.unregisterLocalReceiver(getActivity(), receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		AndroidUtils.registerLocalReceiver(getActivity(), receiver, receiverFilter);
		refreshAdapter();
	}

	private class LoadAssignmentsTask extends AsyncTask<Void, Void, EbookList> {
		@Override
		protected EbookList doInBackground(Void... params) {
			// Runs on a worker thread; only onPostExecute touches views.
			return SynchroManager.parseAssignments(getActivity());
		}

		@Override
		protected void onPostExecute(EbookList result) {
			if (result != null) {
				ArrayList<Assignment> assignments = result.getItems();
				// Each load replaces the adapter with a new one, and refreshAdapter and the
				// receiver act on whichever adapter is current.
				adapter = new AssignmentAdapter(getActivity(), R.layout.screen1_assignments_item, assignments);
				gridView.setAdapter(adapter);
			} else {
				gridView.setAdapter(null);
			}
		}
	}

	public void loadAssignments() {
		new LoadAssignmentsTask().execute();
	}
}
