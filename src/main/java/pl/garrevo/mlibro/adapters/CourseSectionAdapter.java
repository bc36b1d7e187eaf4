/*
 * Lists chapter groups, each as a header plus a grid of that group's courses, with a new
 * CourseAdapter built for the grid on every getView. Tapping a course opens Screen2Table with the
 * course passed as an intent extra. Long-pressing hands the course to Screen2MultiActivity through
 * its static setCourse before starting it, so that course is not carried in the intent.
 */
package pl.garrevo.mlibro.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.activity.Screen2MultiActivity;
import pl.garrevo.mlibro.activity.Screen2Table;
import pl.garrevo.mlibro.model.ChapterGroup;
import pl.garrevo.mlibro.model.Course;

public class CourseSectionAdapter extends ArrayAdapter<ChapterGroup> {

	private Context context;
	private LayoutInflater inflater;
	private int layoutResId;

	public CourseSectionAdapter(Context context, int layoutResId, List<ChapterGroup> sections) {
		super(context, layoutResId, sections);
		this.context = context;
		this.layoutResId = layoutResId;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			view = inflater.inflate(layoutResId, parent, false);
		}
		ChapterGroup section = getItem(position);
		TextView headerName = (TextView) view.findViewById(R.id.headerView);
		headerName.setText(section.getTitle());
		// The courses of the group are bound directly as the grid's items.
		List<Course> courses = section.getChapters();
		// A new adapter and both listeners are attached on every call, replacing those left on a
		// recycled view.
		CourseAdapter adapter = new CourseAdapter(context, R.layout.screen1_courses_item, courses);
		GridView gridView = (GridView) view.findViewById(R.id.gridView);
		gridView.setAdapter(adapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> adapter, View item, int position, long id) {
    			// The item is read from the grid's own adapter, the CourseAdapter of this section,
    			// not from the outer list of sections.
    			Course course = (Course) adapter.getAdapter().getItem(position);
    			// open lessons page
    			Intent intent = new Intent(context, Screen2Table.class);
 				// putExtra with an object accepts it only as Serializable or Parcelable, so Course
 				// must be one of these.
 				intent.putExtra(Course.EXTRA_COURSE, course);
 				context.startActivity(intent);
    		}
    	});
		
    	gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View item, int position, long id) {
    			Course course = (Course) adapter.getAdapter().getItem(position);
    			// The course travels through this static setter instead of the intent, so it is
    			// set before the activity is started.
    			Screen2MultiActivity.setCourse(course);
    			Intent intent = new Intent(context, Screen2MultiActivity.class);
 				context.startActivity(intent);
 				// Returning true consumes the long press so the grid does not also deliver a click
 				// for it.
 				return true;
			}
		});
		return view;
	}

}
