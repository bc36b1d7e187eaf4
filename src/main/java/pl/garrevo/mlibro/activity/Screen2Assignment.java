/*
 * Shows the assignment chosen in AssignmentsFragment. A two-page pager holds the details and pages
 * views, which initialize and setupPageList fill. The details view shows the assignment's own
 * fields at once, then a background task fetches its details and score from the server and shows
 * the text answer, the attached files and the external resources from the cached details file, so
 * the copy fetched last is shown when offline. The pages view lists the per-page scores of the
 * assignment's score report. A text answer or a file goes to the server at once; a text or state
 * that cannot be sent is stored for the next synchronization. The assignment's lesson is installed
 * and played as in Screen4Lesson, with the assignment as its sync item, so its score is the
 * assignment's.
 */
package pl.garrevo.mlibro.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import norretix.exception.NorretixException;
import norretix.image.ImageLoader;
import norretix.model.Request;
import app.util.NetworkUtils;
import app.util.TextFormat;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.adapters.ExternalResourceAdapter;
import pl.garrevo.mlibro.adapters.PageAdapter;
import pl.garrevo.mlibro.api.ChapterBundle;
import pl.garrevo.mlibro.api.FileAttachment;
import pl.garrevo.mlibro.model.Assignment;
import pl.garrevo.mlibro.model.AssignmentStatus;
import pl.garrevo.mlibro.model.ItemType;
import pl.garrevo.mlibro.model.PageResult;
import pl.garrevo.mlibro.model.ScoreReport;
import pl.garrevo.mlibro.model.SyncItem;
import pl.garrevo.mlibro.sync.LessonLauncher;
import pl.garrevo.mlibro.sync.RemoteSync;
import pl.garrevo.mlibro.sync.SynchroManager;
import pl.garrevo.mlibro.sync.SynchroTask;
import pl.garrevo.mlibro.sync2.AssignmentFileSync;
import pl.garrevo.mlibro.sync2.AssignmentSync;
import pl.garrevo.mlibro.sync2.AssignmentTextSync;

/**
 * Displays assignment details, answer and page scores. The assignment is the one selected in
 * {@link AssignmentsFragment}.
 */
public class Screen2Assignment extends AppCompatActivity {

	private static final int PICK_FILE_REQUEST = 1;

	private Assignment assignmentItem;
	/**
	 * Reads and downloads the assignment's score report, which holds the per-page scores.
	 */
	private SynchroTask progressLoader;
	private LessonLauncher lessonActions;

	/**
	 * Shows assignment icon, title, description, teacher, due date, state and score.
	 */
	private void showAssignmentInfo() {
		// logo
		String iconUrl = assignmentItem.getLesson().getIconUrl();
		if ((iconUrl != null) && (iconUrl.length() > 0)) {
			ImageView iconView = (ImageView) findViewById(R.id.assignmentIcon);
			Request request = new Request(iconUrl, AppConfig.getImageFile(iconUrl));
			ImageLoader.getInstance(this).load(request, iconView);
		}
		// title
		((TextView) findViewById(R.id.assignmentTitle)).setText(assignmentItem.getTitle());
		// description
		String description = assignmentItem.getDescriptionText();
		TextView descriptionView = (TextView) findViewById(R.id.assignmentDescription);
		// An empty description hides the view instead of leaving blank space.
		if (!description.isEmpty()) {
			descriptionView.setText(description);
		} else {
			descriptionView.setVisibility(View.GONE);
		}
		// teacher, due date, score
		((TextView) findViewById(R.id.assignmentTeacher)).setText(assignmentItem.getTeacher());
		((TextView) findViewById(R.id.assignmentDuedate)).setText(assignmentItem.getDueDate());
		((TextView) findViewById(R.id.assignmentScoreGeneral)).setText(assignmentItem.getProgressText());
		showAssignmentState();
		findViewById(R.id.assignmentStartButton).setVisibility(assignmentItem.hasResource() ? View.VISIBLE : View.GONE);
		// The text answer and the file are offered only where the assignment allows them.
		findViewById(R.id.assignmentTextLayout).setVisibility(assignmentItem.canSubmit() ? View.VISIBLE : View.GONE);
		findViewById(R.id.assignmentFileLayout).setVisibility(assignmentItem.canUploadFile() ? View.VISIBLE : View.GONE);
	}

	private void showAssignmentState() {
		((TextView) findViewById(R.id.assignmentState)).setText(assignmentItem.getStatusTextRes());
	}

	/**
	 * Shows the text answer, the names of the attached files and the external resources.
	 */
	private void showDetails(ChapterBundle details) {
		((EditText) findViewById(R.id.assignmentText)).setText(TextFormat.decode(details.getText()));
		StringBuilder fileNames = new StringBuilder();
		for (FileAttachment file : details.getFiles()) {
			if (fileNames.length() > 0) {
				fileNames.append("\n");
			}
			fileNames.append(file.getName());
		}
		((TextView) findViewById(R.id.assignmentFileName)).setText(fileNames.toString());
		// Only attached files can be removed.
		findViewById(R.id.assignmentFileRemoveButton).setVisibility(
				details.getFiles().isEmpty() ? View.GONE : View.VISIBLE);
		GridView resourceGrid = (GridView) findViewById(R.id.assignmentResourceGrid);
		resourceGrid.setAdapter(new ExternalResourceAdapter(this,
				R.layout.screen2_assignment_resource_item, details.getResources()));
	}

	/**
	 * Shows the details from the cached file, as the last fetch or a local change left it.
	 */
	private void showCachedDetails() {
		ChapterBundle details = SynchroManager.parseAssignmentDetails(this, assignmentItem.getId());
		if (details != null) {
			showDetails(details);
		}
	}

	private void showPages() {
		ListView listView = (ListView) findViewById(R.id.pageList);
		ScoreReport score = progressLoader.fetchDataFile();
		// A missing report and an empty page list both end in the same empty-view message.
		if (score != null && !score.getPages().isEmpty()) {
			ArrayList<PageResult> pages = score.getPages();
			listView.setAdapter(new PageAdapter(this, R.layout.common_pages_item, pages));
		} else {
			listView.setEmptyView(findViewById(R.id.pagesMessage));
		}
	}

	private void setButtonListeners() {
		findViewById(R.id.assignmentStartButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStartButtonClick(v);
			}
		});
		findViewById(R.id.assignmentTextButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTextButtonClick(v);
			}
		});
		findViewById(R.id.assignmentFileButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFileButtonClick(v);
			}
		});
		findViewById(R.id.assignmentFileRemoveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFileRemoveButtonClick(v);
			}
		});
	}

	private void setupPager() {
		ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new AssignmentPagerAdapter());
	}

	/**
	 * Holds the details and pages fragments, created once per adapter instance.
	 */
	private class AssignmentPagerAdapter extends FragmentPagerAdapter {
		private AssignmentDetailsFragment detailsFragment = new AssignmentDetailsFragment();
		private AssignmentPagesFragment pagesFragment = new AssignmentPagesFragment();

		public AssignmentPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return position == 0 ? getString(R.string.details).toUpperCase() : getString(R.string.pages).toUpperCase();
		}

		@Override
		public Fragment getItem(int position) {
			return position == 0 ? detailsFragment : pagesFragment;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppConfig.initApp(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppConfig.initApp(this);
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.common_view_pager_no_drawer);
			NavigationHelper.initToolbarRes(this, R.string.my_assignments);
			// Must come before the pager, whose fragments use the assignment.
			assignmentItem = AssignmentsFragment.getSelectedAssignment();
			SyncItem progressItem = new SyncItem(ItemType.ASSIGNMENT, assignmentItem.getId());
			progressLoader = new SynchroTask(this, progressItem);
			lessonActions = new LessonLauncher(this, assignmentItem.getLesson(), progressItem);
			setupPager();
		} catch (Exception ex) {
			new NorretixException(ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picked file is uploaded at once and replaces the attached files.
		if (requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
			new FileTask(data.getData()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Initializes the assignment details views and fetches the details.
	 */
	public void initialize() {
		try {
			setButtonListeners();
			showAssignmentInfo();
			new DetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception ex) {
			new NorretixException(ex);
		}
	}

	/**
	 * Initializes the page list view.
	 */
	public void setupPageList() {
		try {
			showPages();
		} catch (Exception ex) {
			new NorretixException(ex);
		}
	}

	/**
	 * An installed lesson launches from the start; otherwise it is downloaded and installed.
	 */
	public void onStartButtonClick(View view) {
		try {
			if (assignmentItem.getLesson().hasStartFile()) {
				lessonActions.launchFromStart();
			} else {
				lessonActions.confirmInstall();
			}
		} catch (Exception ex) {
			new NorretixException(ex);
		}
	}

	public void onTextButtonClick(View view) {
		String text = ((EditText) findViewById(R.id.assignmentText)).getText().toString();
		new TextTask(text).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void onFileButtonClick(View view) {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, PICK_FILE_REQUEST);
		} catch (Exception ex) {
			new NorretixException(ex);
		}
	}

	public void onFileRemoveButtonClick(View view) {
		new FileTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Fetches the score report and the details when online, then shows what is cached.
	 */
	private class DetailsTask extends AsyncTask<Void, Void, ChapterBundle> {
		@Override
		protected ChapterBundle doInBackground(Void... p) {
			try {
				if (NetworkUtils.isNetworkAvailableOnUiThread(Screen2Assignment.this, false)) {
					// synchronize logs in again, so the token is fresh for the details request
					progressLoader.synchronize();
					new RemoteSync(Screen2Assignment.this).fetchAssignmentDetails(assignmentItem.getId());
				}
				return SynchroManager.parseAssignmentDetails(Screen2Assignment.this, assignmentItem.getId());
			} catch (Exception ex) {
				new NorretixException(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ChapterBundle details) {
			try {
				if (details != null) {
					showDetails(details);
				}
				showPages();
			} catch (Exception ex) {
				new NorretixException(ex);
			}
		}
	}

	/**
	 * Sends the text answer and marks the assignment submitted. Both are saved in the local
	 * files first; what the server does not take is stored for the next synchronization.
	 */
	private class TextTask extends AsyncTask<Void, Void, Boolean> {
		private String text;

		TextTask(String text) {
			this.text = text;
		}

		@Override
		protected Boolean doInBackground(Void... p) {
			try {
				String state = AssignmentStatus.SUBMITTED.getCode();
				AssignmentTextSync textSync = new AssignmentTextSync(Screen2Assignment.this, assignmentItem.getId());
				AssignmentSync stateSync = new AssignmentSync(Screen2Assignment.this, assignmentItem.getId());
				textSync.saveText(text);
				stateSync.saveStatus(state);
				boolean textSent = textSync.sendText(text) == 200;
				if (!textSent) {
					textSync.storeText(text);
				}
				boolean stateSent = stateSync.sendProgress(state) == 200;
				if (!stateSent) {
					stateSync.storeAssignment(state);
				}
				return textSent && stateSent;
			} catch (Exception ex) {
				new NorretixException(ex);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			try {
				assignmentItem.setStatusCode(AssignmentStatus.SUBMITTED.getCode());
				showAssignmentState();
				Toast.makeText(Screen2Assignment.this, sent ? R.string.synchronization_success
						: R.string.synchronization_problem, Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
				new NorretixException(ex);
			}
		}
	}

	/**
	 * Uploads a file and attaches it in place of the attached files, or with a null uri removes
	 * the attached files; the local details file follows only when the server has taken the change.
	 */
	private class FileTask extends AsyncTask<Void, Void, Boolean> {
		private Uri fileUri;

		FileTask(Uri fileUri) {
			this.fileUri = fileUri;
		}

		@Override
		protected Boolean doInBackground(Void... p) {
			try {
				AssignmentFileSync fileSync = new AssignmentFileSync(Screen2Assignment.this, assignmentItem.getId());
				if (fileUri == null) {
					if (fileSync.clearFiles()) {
						fileSync.resetFiles();
						return true;
					}
				} else {
					// The upload shows its own progress dialog while it runs on this thread.
					String fileId = fileSync.uploadFile(fileUri);
					if (fileId != null && fileSync.attachFile(fileUri, fileId)) {
						fileSync.saveFile(fileUri, fileId);
						return true;
					}
				}
			} catch (Exception ex) {
				new NorretixException(ex);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean done) {
			try {
				Toast.makeText(Screen2Assignment.this, done ? R.string.synchronization_success
						: R.string.synchronization_problem, Toast.LENGTH_SHORT).show();
				showCachedDetails();
			} catch (Exception ex) {
				new NorretixException(ex);
			}
		}
	}

}
