package pl.garrevo.mlibro.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import norretix.image.ImageLoader;
import norretix.exception.NorretixException;
import norretix.model.Request;
import pl.garrevo.lib.ui.GridViewAutoHeight;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.activity.Screen4File;
import pl.garrevo.mlibro.activity.Screen4Lesson;
import pl.garrevo.mlibro.model.BookItem;
import pl.garrevo.mlibro.model.ChapterItem;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.model.Ebook;
import pl.garrevo.mlibro.model.EbookWrapper;
import pl.garrevo.mlibro.model.GroupItem;
import pl.garrevo.mlibro.model.Item;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.model.LessonWrapper;
import pl.garrevo.mlibro.model.NodeWrapper;
import pl.garrevo.mlibro.model.Resource;
import pl.garrevo.mlibro.model.ResourceWrapper;
import pl.garrevo.mlibro.model.ValueItem;

/**
 * Outer list adapter: a ChapterItem row shows a course, a GroupItem row shows a header and a grid
 * of its children built by TreeAdapter.
 */
public class NestedTreeAdapter extends ArrayAdapter<Item> {
	
	private LayoutInflater inflater;
	
	private Context context;
	
	public NestedTreeAdapter(Context context, int resource, List<Item> objects) {
		super(context, resource, objects);
		
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	//build chapter view with lessons
	private View buildChapterView(ViewGroup parent, Item item) {
		//prepare view to return
		View result = this.inflater.inflate(R.layout.screen2_chapters_and_lessons_item, parent, false);
		//get tree item
		GroupItem treeItem = (GroupItem)item;
		//set category name
		ValueItem chapterItem = treeItem.getHeader();
		if(chapterItem != null) {
			TextView categoryName = (TextView)result.findViewById(R.id.rowTreeElementName);
			categoryName.setText(chapterItem.getValue());
			// The grid header is shown only when the group has a header item.
			result.findViewById(R.id.gridChapter).setVisibility(View.VISIBLE);
		}

		//get children items
		List<Item> children = treeItem.getChildren();
		// With null children the grid stays empty and has no listener.
		if(children != null) {
			//create new adapter
			TreeAdapter adapter = new TreeAdapter(this.context, -1, children);
			//prepare grid view
			GridView gridView = (GridViewAutoHeight)result.findViewById(R.id.gridView);
			//set on click listener
			gridView.setOnItemClickListener(createItemClickListener());
			//set adapter
			gridView.setAdapter(adapter);
		}
		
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
		TextView title = (TextView)result.findViewById(R.id.rowTreeElementName);
		title.setText(course.getTitle());
		//subtitle
		String content = course.getDescription();
		if(content != null && content.length()>0) {
			// Description text is treated as HTML and shown only when non-empty; otherwise the
			// description keeps the layout's visibility.
			description.setText(Html.fromHtml(content));
			description.setVisibility(View.VISIBLE);
		}
		//icon
		String iconUrl = course.getIcon();
		if(iconUrl != null && iconUrl.length()>0) {
			Request request = new Request(iconUrl, AppConfig.getImageFile(iconUrl));
			ImageLoader imageLoader = ImageLoader.getInstance(this.context);
			imageLoader.load(request, icon);
		}
		
		//return result
		return result;
	}
	
	//create on click listener for all views in adapter
	private AdapterView.OnItemClickListener createItemClickListener() {
		// One listener serves every grid; the item type decides which screen opens, and any other
		// type does nothing.
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					//get item
					Item item = (Item)parent.getAdapter().getItem(position);
					Intent intent = null;
					
					//prepare intent for lessons
					if(item instanceof LessonWrapper) {
						//get lesson
						Lesson lesson = ((LessonWrapper)item).getLesson();
						intent = new Intent(context, Screen4Lesson.class);
						// LessonWrapper and EbookWrapper both open Screen4Lesson under the same
						// extra key.
						intent.putExtra("mlibro.key.lesson.item", lesson);
						context.startActivity(intent);
					}
					//prepare intent for ebooks
					else if(item instanceof EbookWrapper) {
						//get ebook
						Ebook ebook = ((EbookWrapper)item).getEbook();
						intent = new Intent(context, Screen4Lesson.class);
						intent.putExtra("mlibro.key.lesson.item", ebook);
						context.startActivity(intent);
					}
					
					//prepare intent for resources
					else if(item instanceof ResourceWrapper) {
						//get resource
						Resource resource = ((ResourceWrapper)item).getResource();
						intent = new Intent(context, Screen4File.class);
						intent.putExtra("mlibro.key.file.item", resource);
						context.startActivity(intent);
					}
					
					//prepare browser link
					else if(item instanceof NodeWrapper) {
						//get node
						BookItem node = ((NodeWrapper)item).getNode();
						//prepare url
						String url = node.getUrl();
						//create intent
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// A node URL goes to any app that handles ACTION_VIEW; if none does, the
						// exception is caught below.
						context.startActivity(intent);
					}
				}
				catch(Exception e) {
					// Any failure in building or starting the intent is only wrapped, so a tap may
					// do nothing.
					new NorretixException(e);
				}
			}
		};
	}
	
	/**
	 * convertView is never reused; each call inflates a fresh row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//get item
		Item item = getItem(position);
		
		//build chapter
		if(item instanceof ChapterItem) {
			// ChapterItem is checked first, so it wins if a type is also a GroupItem.
			return buildCourseView(parent, item);
		}
		//build category
		else if(item instanceof GroupItem) {
			return buildChapterView(parent, item);
		}
		
		// An item of neither type returns the parent view itself as the row.
		return parent;
	}
}
