/*
 * Draws a grey rounded track over the whole view, then a coloured rounded fill from the left edge
 * at the same height; each setter triggers a redraw.
 */
package com.evvolin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evvolin.R;

/**
 * Rounded horizontal bar filled to currentCount / maxCount: red below half, orange below three
 * quarters, green from there.
 */
public class SpringProgressView extends View {

	/**
	 * Defaults to 100, so currentCount reads as a percentage until setMaxCount changes it.
	 */
	private float maxCount = 100;
	private float currentCount;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public SpringProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxCount(float maxCount) {
		this.maxCount = maxCount;
		invalidate();
	}

	public void setCurrentCount(float currentCount) {
		this.currentCount = currentCount;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getHeight() / 2f;
		rect.set(0, 0, getWidth(), getHeight());
		paint.setColor(getResources().getColor(R.color.black20));
		canvas.drawRoundRect(rect, radius, radius, paint);
		// Capped at 1; a max of zero or less gives no fill, and a negative count gives a fraction
		// the next check skips. For example, 60 of 80 gives 0.75, which is green.
		float section = maxCount > 0 ? Math.min(currentCount / maxCount, 1) : 0;
		if (section > 0) {
			// Only the right edge moves, so the fill keeps the track's height and corner radius.
			rect.right = getWidth() * section;
			paint.setColor(getResources().getColor(section < 0.5f ? R.color.progress_red
					: section < 0.75f ? R.color.progress_orange : R.color.progress_green));
			canvas.drawRoundRect(rect, radius, radius, paint);
		}
	}
}
