/*
 * Stand-in for pl.garrevo.lib.ui.PercentageView from the garrevo UI library (can't be had): a
 * round score gauge. It draws a grey ring, an arc over the given share of it (clockwise from the
 * top) and the value as "N%" in the middle.
 */
package pl.garrevo.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PercentageView extends View {

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int progress;

	public PercentageView(Context context) {
		this(context, null);
	}

	public PercentageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.LTGRAY);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** The value is kept within 0 to 100. */
	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	public void reset() {
		setProgress(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0) return;
		float stroke = size / 10f;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
		bounds.set(left + stroke / 2f, top + stroke / 2f, left + size - stroke / 2f, top + size - stroke / 2f);
		ringPaint.setStrokeWidth(stroke);
		arcPaint.setStrokeWidth(stroke);
		canvas.drawOval(bounds, ringPaint);
		canvas.drawArc(bounds, -90f, progress * 3.6f, false, arcPaint);
		textPaint.setTextSize(size / 4f);
		canvas.drawText(progress + "%", bounds.centerX(),
				bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
	}
}
