/*
 * Stand-in for pl.garrevo.lib.ui.LinearLayoutManagerAutoHeight from the garrevo UI library (can't
 * be had): a LinearLayoutManager whose RecyclerView, when its height is wrap_content, takes the
 * height of all its items. RecyclerView 1.1.0 does that through LinearLayoutManager's auto-measure.
 */
package pl.garrevo.lib.ui;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class LinearLayoutManagerAutoHeight extends LinearLayoutManager {

	public LinearLayoutManagerAutoHeight(Context context) {
		super(context);
	}
}
