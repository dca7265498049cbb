/*
 * Splits the view's height into 27 equal slices, one per entry, and maps each touch's y to a
 * slice. The touched slice is highlighted and reported to the listener only when it changes.
 * Lifting or cancelling clears the highlight.
 */
package com.evvolin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evvolin.R;

/**
 * Vertical A-Z and # index; touching or sliding over a letter reports it to the listener.
 */
public class SideBar extends View {

	public interface OnTouchingCharacterChangedListener {
		void onTouchingCharacterChanged(String s);
	}

	private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
	private OnTouchingCharacterChangedListener listener;
	/**
	 * Index of the highlighted entry, or -1 while no finger is down.
	 */
	private int touched = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingCharacterChangedListener(OnTouchingCharacterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float letterHeight = (float) getHeight() / LETTERS.length;
		// The text size is capped by both the slice height and the view width, so letters fit
		// either way.
		paint.setTextSize(Math.min(letterHeight * 0.7f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(getResources().getColor(i == touched ? R.color.blue_common : R.color.grey));
			// A baseline at three quarters of the slice sets each letter roughly in the middle of
			// its slice.
			canvas.drawText(LETTERS[i], getWidth() / 2f, letterHeight * (i + 0.75f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With a height of 540, each slice is 20 px, so y 45 gives index 2, C. Indexes below 0 or
		// past 26 are ignored.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			touched = -1;
		} else if (index != touched && index >= 0 && index < LETTERS.length) {
			touched = index;
			if (listener != null) {
				listener.onTouchingCharacterChanged(LETTERS[index]);
			}
		}
		invalidate();
		// Consumes the whole gesture so that moves keep arriving after the down.
		return true;
	}
}
