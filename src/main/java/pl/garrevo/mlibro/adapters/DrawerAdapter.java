/*
 * Renders navigation drawer rows from ProgressState items, reusing recycled views. Each optional
 * part (trailing space, section label, selection background, separator) is set in both branches,
 * so a reused view never keeps the previous row's appearance.
 */
package pl.garrevo.mlibro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AndroidUtils;

import java.util.List;

import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.ProgressState;

public class DrawerAdapter extends ArrayAdapter<ProgressState> {

	private LayoutInflater inflater;
	private int layoutResId;

	public DrawerAdapter(Context context, int layoutResId, List<ProgressState> points) {
		super(context, layoutResId, points);
		this.layoutResId = layoutResId;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			 view = inflater.inflate(layoutResId, parent, false);
		}
		ProgressState state = getItem(position);
		// show white space
		if (state.isSectionEnd()) {
			view.findViewById(R.id.drawerSpace).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.drawerSpace).setVisibility(View.GONE);
		}
		// show section label
		if (state.hasSectionLabel()) {
			// The label text is set only when the state has a label; the else branch just hides
			// the view.
			TextView sectionView = (TextView) view.findViewById(R.id.drawerSectionLabel);
			sectionView.setText(state.getSectionLabel());
			sectionView.setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.drawerSectionLabel).setVisibility(View.GONE);
		}
		// highlight selected item
		if (state.isSelected()) {
			// resolveThemeAttribute turns the theme attribute into the drawable resource id of the
			// current theme.
			int background = AndroidUtils.resolveThemeAttribute(getContext(), R.attr.drawerBackgroundSelected);
			view.setBackgroundResource(background);
		} else {
			// Resource 0 removes the background, clearing the highlight of a recycled row that was
			// selected before.
			view.setBackgroundResource(0);
		}
		// icon + text
        ImageView iv1 = (ImageView) view.findViewById(R.id.drawerIcon);
		iv1.setImageResource(state.getIcon());
    	TextView text = (TextView) view.findViewById(R.id.drawerLabel);
    	text.setText(state.getLabel());
    	// separator
		if (state.isSectionStart()) {
			// The separator is shown only on the row that starts a section.
			view.findViewById(R.id.drawerSeparator).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.drawerSeparator).setVisibility(View.GONE);
		}
		return view;
	}

}
