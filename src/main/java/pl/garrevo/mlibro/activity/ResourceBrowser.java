package pl.garrevo.mlibro.activity;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import norretix.exception.NorretixException;
import pl.garrevo.lib.ui.LinearLayoutManagerAutoHeight;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.adapters.ResourceAdapter;
import pl.garrevo.mlibro.adapters.TocAdapter;
import pl.garrevo.mlibro.model.Chapter;
import pl.garrevo.mlibro.model.Ebook;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.sync.CourseListCache;

/**
 * Handle resources panel
 * - analyze chapters
 * - set adapter
 * - show sections or resources
 *
 */
public class ResourceBrowser {

	private Activity activity;
	private CourseListCache bookStore;
	private Ebook book;
	private RecyclerView resourceRecyclerView;
	private WebView webView;
	
	/**
	 * Any failure is wrapped in NorretixException and not rethrown, so fields assigned after the
	 * failing step stay null.
	 */
	public ResourceBrowser(Activity activity, String materialId, WebView webView) {
		try {
			this.activity = activity;
			this.bookStore = CourseListCache.getInstance(activity);
			this.book = bookStore.findMaterial(materialId);
			this.webView = webView;
			setupRecycler();
		} catch (Exception ex) {
			new NorretixException(ex);
		}
	}
	
	/**
	 * Find lessons in a given section
	 */
	private ArrayList<Lesson> findLessons(String parentId) {
		// Lessons keep chapter order, and chapters with no cached lesson are skipped, so the
		// result can be shorter than the matching chapters.
		ArrayList<Lesson> items = new ArrayList<>();
		for (Chapter c : book.getChapters()) {
			if (c.getParentId().equals(parentId)) {
				Lesson lesson = bookStore.findLesson(c.getId());
				if (lesson != null) {
					items.add(lesson);
				}
			}
		}
		return items;
	}
	
	/**
	 * Get distinct parent ids of all chapters
	 */
	private ArrayList<String> getSectionNames() {
		// Parent ids keep first-seen order, and contains() makes duplicates appear only once.
		ArrayList<String> items = new ArrayList<>();
		for (Chapter c : book.getChapters()) {
			String parentId = c.getParentId();
			if (!items.contains(parentId)) {
				items.add(parentId);
			}
		}
		return items;
	}
	
	private void setupRecycler() {
		LinearLayoutManager layoutManager = new LinearLayoutManagerAutoHeight(activity);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		layoutManager.setStackFromEnd(true);
		// The activity layout must already contain resourceRecyclerView, so this has to run after
		// the content view is set.
		resourceRecyclerView = (RecyclerView) activity.findViewById(R.id.resourceRecyclerView);
		resourceRecyclerView.setHasFixedSize(true);
		resourceRecyclerView.setLayoutManager(layoutManager);
	}
	
	/**
	 * Show the table of contents for parent id "0",
	 * otherwise the lessons of the given section
	 */
	public void showResources(String parentId) {
		try {
			// The panel is hidden first, so every early return below leaves it hidden.
			View resourcePanel = activity.findViewById(R.id.resourceLayout);
			resourcePanel.setVisibility(View.GONE);
			// show panel only if the book has chapters
			if (book.hasChapters()) {
				// parentId must not be null, or equals() throws and the catch below hides the
				// error.
				if (parentId.equals("0")) {
					// show toc
					ArrayList<String> sectionNames = getSectionNames();
					TocAdapter adapter = new TocAdapter(activity, sectionNames, webView);
					// The adapter is replaced even when the list is empty, so items from the
					// previous section are cleared.
					resourceRecyclerView.setAdapter(adapter);
					// show panel if have something to show
					if (sectionNames.isEmpty()) {
						return;
					}
					resourcePanel = activity.findViewById(R.id.resourceLayout);
					resourcePanel.setVisibility(View.VISIBLE);
				} else {
					// show resource
					ArrayList<Lesson> items = findLessons(parentId);
					ResourceAdapter adapter = new ResourceAdapter(activity, items);
					resourceRecyclerView.setAdapter(adapter);
					// show panel if have something to show
					if (items.isEmpty()) {
						return;
					}
					resourcePanel = activity.findViewById(R.id.resourceLayout);
					resourcePanel.setVisibility(View.VISIBLE);
				}
			}
			
		} catch (Exception ex) {
			new NorretixException(ex);
		}
	}
	
}
