/*
 * Stand-in for pl.garrevo.lib.ui.GridViewAutoHeight from the garrevo UI library (can't be had): a
 * GridView that takes the full height of all its rows instead of scrolling, so it can sit inside a
 * list or scroll view.
 */
package pl.garrevo.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewAutoHeight extends GridView {

	public GridViewAutoHeight(Context context) {
		super(context);
	}

	public GridViewAutoHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewAutoHeight(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest AT_MOST size makes the grid measure every row.
		int expandedSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandedSpec);
	}
}
