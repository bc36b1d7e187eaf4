/*
 * Shows lessons as checkable rows where a check means the lesson is marked offline. Tapping a row
 * flips the Lesson's offline flag directly, so the list items themselves hold the selection.
 * getSelectedItems reads those flags back, and setItemsEnabled changes how rows are drawn the next
 * time getView binds them.
 */
package pl.garrevo.mlibro.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import app.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.Lesson;

public class SelectableLessonAdapter extends ArrayAdapter<Lesson> {

	private Context context;
	private LayoutInflater inflater;
	private int layoutResId;
	/**
	 * The same list handed to the superclass, kept so getSelectedItems can scan it.
	 */
	private List<Lesson> items;
	private boolean enabled;

	public SelectableLessonAdapter(Context context, int layoutResId, List<Lesson> lessons) {
		super(context, layoutResId, lessons);
		this.context = context;
		this.layoutResId = layoutResId;
		this.items = lessons;
		this.enabled = true;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns, in list order, every lesson whose offline flag is set, including flags that were
	 * set before this adapter was built.
	 */
	public ArrayList<Lesson> getSelectedItems() {
		ArrayList<Lesson> result = new ArrayList<>();
		for (Lesson l :items) {
			if (l.isOffline()) {
				result.add(l);
			}
		}
		return result;
	}

	/**
	 * Affects only rows bound afterwards; rows already on screen keep their enabled state until
	 * they are bound again.
	 */
	public void setItemsEnabled(boolean enabled) {
		this.enabled = enabled;
	}
			
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = inflater.inflate(layoutResId, parent, false);
		} else {
			view = convertView;
		}
		view.setEnabled(enabled);
		final Lesson lesson = getItem(position);
		// label, checked means offline
		final CheckedTextView label = (CheckedTextView) view.findViewById(R.id.rowMultiLesson);
		// use a theme color depending on whether the lesson has a start file
		int textColor = lesson.hasStartFile() ? R.attr.labelTextColor : android.R.attr.textColorSecondary; 
		// The attribute is resolved to a color resource of the current theme and then to a color;
		// a lesson without a start file gets textColorSecondary here and italic below.
		label.setTextColor(context.getResources().getColor(AndroidUtils.resolveThemeAttribute(context, textColor)));
		// set italic font of items without a start file
		int style = lesson.hasStartFile() ? Typeface.NORMAL : Typeface.ITALIC;
        label.setTypeface(null, style);
		
		label.setText(lesson.getTitle());
		// update checkbox status
		label.setChecked(lesson.isOffline());
		// The listener is attached to the label and replaced on each bind, so it always refers to
		// the lesson at the current position.
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// manually switch state
		    	CheckedTextView checkedLabel = (CheckedTextView) v;
				// toggle changes only the displayed check; the next line keeps the lesson in step,
				// and later binds restore the check from isOffline.
				checkedLabel.toggle();
		    	// change lesson checked status
		    	lesson.setOffline(!lesson.isOffline());
			}
		});
		return view;
	}

}
