/*
 * Turns a flat list of tree items into rows, choosing a layout and filling it by each item's
 * runtime type: courses, chapter headings, lessons, ebooks, file resources and web links.
 * NestedTreeAdapter uses it as the grid adapter for a group's children and attaches its own click
 * listener to that grid, while this class adds only the start-button listener on lesson and ebook
 * rows. Those rows clear the lesson's free flag on every bind, and the start button sets it again
 * just before launching Screen4Lesson.
 */
package pl.garrevo.mlibro.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import norretix.image.ImageLoader;
import norretix.model.Request;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.activity.Screen4Lesson;
import pl.garrevo.mlibro.model.BookItem;
import pl.garrevo.mlibro.model.ChapterItem;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.model.EbookWrapper;
import pl.garrevo.mlibro.model.Item;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.model.LessonWrapper;
import pl.garrevo.mlibro.model.NodeWrapper;
import pl.garrevo.mlibro.model.Resource;
import pl.garrevo.mlibro.model.ResourceWrapper;
import pl.garrevo.mlibro.model.ValueItem;

public class TreeAdapter extends ArrayAdapter<Item> {
	
	private LayoutInflater inflater;
	
	private Context context;
	
	/**
	 * The resource id is passed only to super; getView never uses it because each row builder
	 * inflates its own layout, and NestedTreeAdapter passes -1 here.
	 */
	public TreeAdapter(Context context, int resource, List<Item> objects) {
		super(context, resource, objects);
		
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	//build view of Chapter item
	private View buildChapterView(ViewGroup parent, Item item) {
		//prepare view to return
		View result = this.inflater.inflate(R.layout.screen2_chapters_chapter_item, parent, false);
		
		//set values
		ValueItem valueItem = (ValueItem)item;
		// Chapter headings are plain ValueItem entries; only their value string is shown.
		TextView categoryName = (TextView)result.findViewById(R.id.rowTreeElementName);
		categoryName.setText(valueItem.getValue());
		
		//return result
		return result;
	}
	
	//build view of Course item
	private View buildCourseView(ViewGroup parent, Item item) {
		//prepare view to return
		View result = this.inflater.inflate(R.layout.screen2_chapters_course_item, parent, false);
		
		//get views
		TextView description = (TextView)result.findViewById(R.id.treeCourseDescription);
		ImageView icon = (ImageView)result.findViewById(R.id.treeCourseIcon);
		
		//set values
		Course course = ((ChapterItem)item).getChapter();
		// Course rows match those built by NestedTreeAdapter: same layout, title, HTML description
		// and icon.
		TextView title = (TextView)result.findViewById(R.id.rowTreeElementName);
		title.setText(course.getTitle());
		//subtitle
		String content = course.getDescription();
		// A null or empty description leaves the text view with the visibility the layout gives
		// it; non-empty text is parsed as HTML before display.
		if(content != null && content.length()>0) {
			description.setText(Html.fromHtml(content));
			description.setVisibility(View.VISIBLE);
		}
		//icon
		String iconUrl = course.getIcon();
		// Loading is skipped for a null or empty URL, leaving the ImageView as inflated.
		if(iconUrl != null && iconUrl.length()>0) {
			Request request = new Request(iconUrl, AppConfig.getImageFile(iconUrl));
			ImageLoader imageLoader = ImageLoader.getInstance(this.context);
			imageLoader.load(request, icon);
		}
		
		//return result
		return result;
	}
	
	//build view of Ebook item
	private View buildEbookView(ViewGroup parent, Item item) {
		//prepare view to return
		View result = this.inflater.inflate(R.layout.screen2_chapters_lesson_item, parent, false);
		
		//get views
		TextView scoreView = (TextView)result.findViewById(R.id.rowTableScoreView);
		// Ebook rows reuse the lesson row layout and the same steps as buildLessonView, since
		// getEbook returns a value assignable to Lesson.
		View rowDrawer = result.findViewById(R.id.rowDrawer);
		ImageView icon = (ImageView)result.findViewById(R.id.rowIcon);
		View startButton = result.findViewById(R.id.rowPlayButton);
		
		//reset free mode of lesson
		Lesson lesson = ((EbookWrapper)item).getEbook();
		// Cleared on each bind, so a lesson left in free mode by an earlier start-button tap is
		// shown and handed on in normal mode until the button is tapped again.
		lesson.setFree(false);
		TextView title = (TextView)result.findViewById(R.id.rowTreeElementName);
		title.setText(lesson.getTitle());
		//icon
		String imageUrl = lesson.getIconUrl();
		if(imageUrl != null && imageUrl.length()>0) {
			Request request = new Request(imageUrl, AppConfig.getImageFile(imageUrl));
			ImageLoader imageLoader = ImageLoader.getInstance(this.context);
			imageLoader.load(request, icon);
		}
		
		//button listener and visible
		boolean hasStart = lesson.hasStartFile();
		// The listener is attached only when a start file exists; otherwise the button is GONE, so
		// it cannot be tapped without one.
		if(hasStart) {
			startButton.setOnClickListener(createOpenListener(lesson));
		}
		startButton.setVisibility(hasStart ? View.VISIBLE : View.GONE);
		
		//rest of views
		icon.setVisibility(View.VISIBLE);
		// Score and drawer are made visible here; file and link rows leave them as the layout sets
		// them.
		rowDrawer.setVisibility(View.VISIBLE);
		scoreView.setVisibility(View.VISIBLE);
		
		//score
		scoreView.setText(lesson.getScoreText(this.context));
		
		//return result
		return result;
	}

	//get file item
	private View buildFileView(ViewGroup parent, Item item) {
		//prepare view to return
		View result = this.inflater.inflate(R.layout.screen2_chapters_lesson_item, parent, false);
		
		//get values
		ImageView icon = (ImageView)result.findViewById(R.id.rowIcon);
		// File rows share the lesson layout but show no score and no start button; taps reach
		// NestedTreeAdapter's grid listener, which opens Screen4File.
		View startButton = result.findViewById(R.id.rowPlayButton);
		Resource resource = ((ResourceWrapper)item).getResource();
		
		//text title
		TextView title = (TextView)result.findViewById(R.id.rowTreeElementName);
		// Two lines: title, then file name, e.g. "Notes\nnotes.pdf".
		title.setText(resource.getTitle()+"\n"+resource.getFileName());
		//icon
		String imageUrl = resource.getIconUrl();
		if(imageUrl != null && imageUrl.length()>0) {
			Request request = new Request(imageUrl, AppConfig.getImageFile(imageUrl));
			ImageLoader imageLoader = ImageLoader.getInstance(this.context);
			imageLoader.load(request, icon);
		}
		
		//button hidden, no listener
		startButton.setVisibility(View.GONE);
		
		//rest of views
		icon.setVisibility(View.VISIBLE);
		
		//return result
		return result;
	}
	
	//build view of Lesson item
	private View buildLessonView(ViewGroup parent, Item item) {
		//prepare view to return
		View result = this.inflater.inflate(R.layout.screen2_chapters_lesson_item, parent, false);
		
		//get views
		TextView scoreView = (TextView)result.findViewById(R.id.rowTableScoreView);
		View rowDrawer = result.findViewById(R.id.rowDrawer);
		ImageView icon = (ImageView)result.findViewById(R.id.rowIcon);
		View startButton = result.findViewById(R.id.rowPlayButton);
		
		//reset free mode of lesson
		Lesson lesson = ((LessonWrapper)item).getLesson();
		// Same reset as for ebooks: the row holds the lesson in normal mode until the start button
		// sets free mode.
		lesson.setFree(false);
		//text title
		TextView title = (TextView)result.findViewById(R.id.rowTreeElementName);
		title.setText(lesson.getTitle());
		//icon
		String imageUrl = lesson.getIconUrl();
		if(imageUrl != null && imageUrl.length()>0) {
			Request request = new Request(imageUrl, AppConfig.getImageFile(imageUrl));
			ImageLoader imageLoader = ImageLoader.getInstance(this.context);
			imageLoader.load(request, icon);
		}

		//button listener and visible
		boolean hasStart = lesson.hasStartFile();
		if(hasStart) {
			startButton.setOnClickListener(createOpenListener(lesson));
		}
		startButton.setVisibility(hasStart ? View.VISIBLE : View.GONE);
		
		//rest of views
		icon.setVisibility(View.VISIBLE);
		rowDrawer.setVisibility(View.VISIBLE);
		scoreView.setVisibility(View.VISIBLE);
		
		//score
		scoreView.setText(lesson.getScoreText(this.context));
		
		//return result
		return result;
	}

	//build view of Link item
	private View buildLinkView(ViewGroup parent, Item item) {
		//prepare view to return
		View result = this.inflater.inflate(R.layout.screen2_chapters_lesson_item, parent, false);
		
		//get values
		ImageView icon = (ImageView)result.findViewById(R.id.rowIcon);
		View startButton = result.findViewById(R.id.rowPlayButton);
		// Links show name and URL on two lines; opening the URL in a browser happens in
		// NestedTreeAdapter's grid listener, not here.
		BookItem node = ((NodeWrapper)item).getNode();
		
		//text title
		TextView title = (TextView)result.findViewById(R.id.rowTreeElementName);
		title.setText(node.getName()+"\n"+node.getUrl());
		//icon
		String imageUrl = node.getImageUrl();
		if(imageUrl != null && imageUrl.length()>0) {
			Request request = new Request(imageUrl, AppConfig.getImageFile(imageUrl));
			ImageLoader imageLoader = ImageLoader.getInstance(this.context);
			imageLoader.load(request, icon);
		}
		
		//button hidden, no listener
		startButton.setVisibility(View.GONE);
		
		//rest of views
		icon.setVisibility(View.VISIBLE);
		
		//return result
		return result;
	}
	
	/**
	 * The lesson is captured by reference, so setting free mode here changes the same object the
	 * item list holds.
	 */
	private View.OnClickListener createOpenListener(final Lesson lesson) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//prepare lesson to FREE mode and open
				lesson.setFree(true);
				// Free mode is set before the extra is added so the intent carries the flag as
				// true.
				Intent intent = new Intent(context, Screen4Lesson.class);
				intent.putExtra("mlibro.key.lesson.item", lesson);
				context.startActivity(intent);
			}
		};
	}
	
	/**
	 * Every call inflates a new row; convertView is ignored, so rows are never recycled.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//get item
		Item item = getItem(position);
		
		//build chapter
		if(item instanceof ChapterItem) {
			// ChapterItem is tested before ValueItem, so an item matching both is drawn as a
			// course.
			return buildCourseView(parent, item);
		}
		//build category
		else if(item instanceof ValueItem) {
			return buildChapterView(parent, item);
		}
		//build lesson
		else if(item instanceof LessonWrapper) {
			return buildLessonView(parent, item);
		}
		//build ebook
		else if(item instanceof EbookWrapper) {
			return buildEbookView(parent, item);
		}
		//build resource
		else if(item instanceof ResourceWrapper) {
			return buildFileView(parent, item);
		}
		//build link
		else if(item instanceof NodeWrapper) {
			return buildLinkView(parent, item);
		}
		
		// Items of any other type get the parent ViewGroup back instead of a row.
		return parent;
	}
}
