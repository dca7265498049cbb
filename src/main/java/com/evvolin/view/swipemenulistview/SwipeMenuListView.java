/*
 * Wraps the caller's adapter so that every row view is a MenuRow, and splits each touch among list
 * scrolling, a row swipe and a closing tap. onInterceptTouchEvent records where a gesture starts
 * and which row it hits. onTouchEvent scrolls that row sideways and settles it open or closed on
 * release. openRow remembers the open row so that the next touch elsewhere closes it, and a
 * rebound row is always reset to closed.
 */
package com.evvolin.view.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView whose rows slide left under a horizontal drag to reveal the buttons that the menu
 * creator made for the row's view type. Each adapter row is wrapped in a MenuRow holding the row
 * and, to its right, the buttons; a released row opens when dragged past half the menu width.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener menuItemClickListener;
	/**
	 * Row under the last ACTION_DOWN, or null when the touch is off any MenuRow; swipes act on it.
	 */
	private MenuRow touchedRow;
	/**
	 * The row left open after a swipe, or null; cleared when that row is rebound, closed, or one
	 * of its buttons is clicked.
	 */
	private MenuRow openRow;
	private float downX, downY;
	/**
	 * The row's scroll at the down, so dragging an open row continues from its open offset.
	 */
	private int startScrollX;
	private boolean swiping;
	/**
	 * True from a down that closed the open row until that gesture ends, so the gesture's
	 * remaining events do nothing.
	 */
	private boolean closingTouch;
	private int touchSlop;

	public SwipeMenuListView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		menuItemClickListener = listener;
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		// A new adapter drops the open row, since its view belongs to the old list.
		openRow = null;
		// Each call except getView forwards to the caller's adapter, so counts, view types, ids
		// and observers match it.
		super.setAdapter(adapter == null ? null : new BaseAdapter() {
			@Override
			public int getCount() {
				return adapter.getCount();
			}

			@Override
			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			@Override
			public boolean hasStableIds() {
				return adapter.hasStableIds();
			}

			@Override
			public int getItemViewType(int position) {
				return adapter.getItemViewType(position);
			}

			@Override
			public int getViewTypeCount() {
				return adapter.getViewTypeCount();
			}

			@Override
			public boolean areAllItemsEnabled() {
				return adapter.areAllItemsEnabled();
			}

			@Override
			public boolean isEnabled(int position) {
				return adapter.isEnabled(position);
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				// Observers are registered on the caller's adapter, so its data-change
				// notifications reach this list.
				adapter.registerDataSetObserver(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Every row this getView returns is a MenuRow, so a recycled view can be cast
				// back.
				MenuRow row = (MenuRow) convertView;
				if (row == null) {
					row = new MenuRow(getContext());
				}
				// The previous content is offered for reuse. A different returned view replaces
				// the old one at index 0, keeping the menu layout after it.
				View content = adapter.getView(position, row.content, parent);
				if (content != row.content) {
					row.removeView(row.content);
					row.content = content;
					row.addView(content, 0);
				}
				// The creator may be set after the adapter, so the menu is built on first use.
				if (row.menu == null && menuCreator != null) {
					// Built once per MenuRow. The list recycles a row only for the same view type,
					// so the menu stays matched to it. With no creator yet, a later bind builds
					// it.
					row.setMenu(adapter.getItemViewType(position));
				}
				row.position = position;
				// A rebound row is shown closed, so it can no longer be the open one.
				if (row == openRow) {
					openRow = null;
				}
				row.scrollTo(0, 0);
				return row;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				swiping = false;
				int position = pointToPosition((int) downX, (int) downY);
				// pointToPosition gives an adapter position; subtracting the first visible
				// position gives the child index. Header and footer views are not MenuRows and
				// leave touchedRow null.
				View child = position < 0 ? null : getChildAt(position - getFirstVisiblePosition());
				touchedRow = child instanceof MenuRow ? (MenuRow) child : null;
				startScrollX = touchedRow == null ? 0 : touchedRow.getScrollX();
				// A touch anywhere but on the open row's buttons only closes that row.
				closingTouch = openRow != null && (openRow != touchedRow || downX < openRow.getWidth() - openRow.getScrollX());
				if (closingTouch) {
					openRow.scrollTo(0, 0);
					openRow = null;
					// Returning true sends the rest of the gesture to onTouchEvent, which swallows
					// it.
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Taking a horizontal drag from the row's children sends its moves to
				// onTouchEvent.
				if (isHorizontalDrag(ev)) {
					return true;
				}
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (closingTouch) {
			// Stays set until this gesture's up or cancel.
			closingTouch = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE && (swiping || isHorizontalDrag(ev))) {
			if (!swiping) {
				swiping = true;
				// When the swipe starts, ListView gets one cancel, so it drops the pressed state
				// and any click or long press it had begun.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			// Dragging left raises scrollX; start 0, down x 300 and now x 220 give 80, clamped
			// between closed (0) and fully open (menu width).
			int scrollX = startScrollX + (int) (downX - ev.getX());
			touchedRow.scrollTo(Math.max(0, Math.min(touchedRow.menuWidth(), scrollX)), 0);
			return true;
		}
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && swiping) {
			swiping = false;
			// Opens only past half: with a 150 menu, scroll 80 opens (160 > 150) and 75 closes.
			boolean open = touchedRow.getScrollX() * 2 > touchedRow.menuWidth();
			touchedRow.scrollTo(open ? touchedRow.menuWidth() : 0, 0);
			// Only one row is recorded as open; an earlier open row was already closed at this
			// gesture's down.
			openRow = open ? touchedRow : null;
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isHorizontalDrag(MotionEvent ev) {
		// A drag is horizontal while it has moved past the slop sideways and stayed within it
		// vertically. A row with menu width 0 never swipes, and once swiping starts, onTouchEvent
		// no longer needs this test.
		return touchedRow != null && touchedRow.menuWidth() > 0
				&& Math.abs(ev.getX() - downX) > touchSlop && Math.abs(ev.getY() - downY) < touchSlop;
	}

	/**
	 * The adapter's row at full width with the menu buttons laid out beyond its right edge;
	 * scrolling the row by the menu width shows them.
	 */
	private class MenuRow extends ViewGroup {

		View content;
		SwipeMenu menu;
		int position;
		private LinearLayout menuLayout;

		MenuRow(Context context) {
			super(context);
			menuLayout = new LinearLayout(context);
			addView(menuLayout);
		}

		/**
		 * One button per item the creator added, in that order; the listener's index is the
		 * position in that order.
		 */
		void setMenu(int viewType) {
			menu = new SwipeMenu(viewType);
			menuCreator.create(menu);
			for (int i = 0; i < menu.items.size(); i++) {
				SwipeMenuItem item = menu.items.get(i);
				TextView button = new TextView(getContext());
				button.setBackgroundDrawable(item.background);
				button.setText(item.title);
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
				button.setTextColor(item.titleColor);
				button.setGravity(Gravity.CENTER);
				final int index = i;
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closes this row before reporting the click.
						scrollTo(0, 0);
						openRow = null;
						if (menuItemClickListener != null) {
							menuItemClickListener.onMenuItemClick(position, menu, index);
						}
					}
				});
				// Each button takes its item's pixel width, so the menu's width is the sum of
				// these widths.
				menuLayout.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
			}
		}

		int menuWidth() {
			// The laid-out width, 0 until the first layout, so a row not yet laid out cannot
			// swipe.
			return menuLayout.getWidth();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			LayoutParams params = content.getLayoutParams();
			// A fixed positive height in the content's layout params is used as is; otherwise the
			// list's height spec applies.
			content.measure(widthMeasureSpec, params != null && params.height > 0
					? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : heightMeasureSpec);
			int height = content.getMeasuredHeight();
			// The menu is measured at its natural width and the content's height, so the buttons
			// fill the row's height.
			menuLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			// The row's own size leaves out the menu, which sits beyond its right edge.
			setMeasuredDimension(content.getMeasuredWidth(), height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			content.layout(0, 0, r - l, b - t);
			// The menu is placed just past the right edge, and scrolling the row by the menu width
			// brings it into view.
			menuLayout.layout(r - l, 0, r - l + menuLayout.getMeasuredWidth(), b - t);
		}
	}
}
