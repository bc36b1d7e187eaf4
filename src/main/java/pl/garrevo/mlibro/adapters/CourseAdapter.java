/*
 * Renders course cells with icon, title and publisher, reusing a recycled view when one is given;
 * icons are loaded through the shared ImageLoader into a local cache file.
 */
package pl.garrevo.mlibro.adapters;

import android.content.Context;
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
import pl.garrevo.mlibro.model.Course;

public class CourseAdapter extends ArrayAdapter<Course> {

	private Context context;
	private LayoutInflater inflater;
	private int layoutResId;

	public CourseAdapter(Context context, int layoutResId, List<Course> courses) {
		super(context, layoutResId, courses);
		this.context = context;
		this.layoutResId = layoutResId;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled convertView is reused as is and only a missing one is inflated.
		if (convertView == null) {
			view = inflater.inflate(layoutResId, parent, false);
		}
		Course course = getItem(position);
		ImageView iv1 = (ImageView) view.findViewById(R.id.rowIcon);
		String imageUrl = course.getIcon();
		// Only a non-null, non-empty icon URL starts a load; otherwise the image view is not
		// touched.
		if (imageUrl != null && imageUrl.length() > 0) {
    		Request req = new Request(imageUrl, AppConfig.getImageFile(imageUrl));
    		ImageLoader.getInstance(context).load(req, iv1);
    	}
        TextView nameView = (TextView) view.findViewById(R.id.rowCourseName);
        nameView.setText(course.getTitle());
        TextView publisherView = (TextView) view.findViewById(R.id.rowCoursePublisher);
        publisherView.setText(course.getPublisher());
		return view;
	}

}
