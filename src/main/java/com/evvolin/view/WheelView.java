package com.evvolin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvolin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice picker: offset empty rows above and below the choice, so 2 * offset + 1 rows
 * show and the middle one is selected. Indexes reported to the listener count those leading
 * empty rows (with offset 1 the first item is index 1). After a drag or fling the wheel snaps to
 * the nearest item.
 */
public class WheelView extends ScrollView {

	public static class OnWheelViewListener {
		public void onSelected(int selectedIndex, String item) {
		}
	}

	private LinearLayout itemsLayout;
	private List<String> items = new ArrayList<String>();
	private int offset = 1;
	private int selectedIndex = 1;
	private int itemHeight;
	private int lastScrollY;
	private Paint paint = new Paint();
	private OnWheelViewListener listener;

	/**
	 * Runs until the scroll position stops changing, then snaps to the nearest item and reports
	 * it.
	 */
	private Runnable settleTask = new Runnable() {
		@Override
		public void run() {
			int y = getScrollY();
			if (y != lastScrollY) {
				lastScrollY = y;
				postDelayed(this, 50);
				return;
			}
			int count = items.size() - 2 * offset;
			if (count <= 0) {
				return;
			}
			int position = Math.max(0, Math.min(count - 1, Math.round((float) y / itemHeight)));
			smoothScrollTo(0, position * itemHeight);
			selectedIndex = position + offset;
			notifySelected();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		addView(itemsLayout);
		paint.setColor(getResources().getColor(R.color.blue_common));
		paint.setStrokeWidth(2);
	}

	/**
	 * Takes effect with the next setItems.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Shows the list and puts the wheel back on its first item.
	 */
	public void setItems(List<String> list) {
		items = new ArrayList<String>();
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		items.addAll(list);
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		itemsLayout.removeAllViews();
		for (String item : items) {
			TextView textView = new TextView(getContext());
			textView.setText(item);
			textView.setTextSize(16);
			textView.setSingleLine();
			textView.setGravity(Gravity.CENTER);
			itemsLayout.addView(textView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
		}
		selectedIndex = offset;
		scrollTo(0, 0);
		markItem(offset);
		requestLayout();
	}

	public void refreshItems(List<String> list) {
		setItems(list);
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Moves the wheel to the item at position (0 is the first item) and reports it.
	 */
	public void setSeletion(final int position) {
		selectedIndex = position + offset;
		post(new Runnable() {
			@Override
			public void run() {
				scrollTo(0, position * itemHeight);
			}
		});
		markItem(selectedIndex);
		notifySelected();
	}

	public String getSeletedItem() {
		return items.get(selectedIndex);
	}

	private void notifySelected() {
		if (listener != null && selectedIndex < items.size() - offset) {
			listener.onSelected(selectedIndex, items.get(selectedIndex));
		}
	}

	private void markItem(int index) {
		for (int i = 0; i < itemsLayout.getChildCount(); i++) {
			((TextView) itemsLayout.getChildAt(i)).setTextColor(getResources().getColor(i == index ? R.color.blue_common : R.color.grey));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (2 * offset + 1), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		markItem(Math.round((float) t / itemHeight) + offset);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			removeCallbacks(settleTask);
			lastScrollY = -1;
			postDelayed(settleTask, 50);
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Lines above and below the middle row, which holds the choice.
		float top = getScrollY() + offset * itemHeight;
		canvas.drawLine(0, top, getWidth(), top, paint);
		canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, paint);
	}
}
