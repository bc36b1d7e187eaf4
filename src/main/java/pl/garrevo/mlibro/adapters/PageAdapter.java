/*
 * Fills one list row per PageResult from the layout id passed to the constructor, reusing a
 * recycled row when the list supplies one. Each bind writes the page name, the score percentage
 * into a PercentageView and three counts into text views.
 */
package pl.garrevo.mlibro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.garrevo.lib.ui.PercentageView;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.PageResult;

public class PageAdapter extends ArrayAdapter<PageResult> {
	
	private LayoutInflater inflater;
	
	/**
	 * The same id given to super is kept here because getView inflates the row itself.
	 */
	private int layoutRes;

	public PageAdapter(Context context, int resource, List<PageResult> objects) {
		super(context, resource, objects);
		
		this.layoutRes = resource;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still holds the previous item's values; every field below is written on
		// each call, so nothing from an earlier page shows through.
		if(convertView == null) {
			convertView = this.inflater.inflate(this.layoutRes, parent, false);
		}
		
		PageResult item = getItem(position);
		
		//page name
		TextView pageName = (TextView)convertView.findViewById(R.id.pageName);
		pageName.setText(item.getName());
		PercentageView scores = (PercentageView)convertView.findViewById(R.id.pageScores);
		scores.setProgress(item.getScorePercent());
		
		TextView errors = (TextView)convertView.findViewById(R.id.pageErrors);
		errors.setText(item.getErrorsCount());

		TextView checks = (TextView)convertView.findViewById(R.id.pageChecks);
		checks.setText(item.getChecksCount());
		
		TextView mistakes = (TextView)convertView.findViewById(R.id.pageMistakes);
		mistakes.setText(item.getMistakeCount());
		
		return convertView;
	}
	
}
