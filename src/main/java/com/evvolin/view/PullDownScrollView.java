/*
 * Tracks a three-state pull: NORMAL while the header is hidden or partly shown, READY once it is
 * pulled past its full height, and REFRESHING from a release in READY until finishRefresh.
 * onInterceptTouchEvent takes a downward drag from the content child only when that child cannot
 * scroll up, and onTouchEvent then moves the header by changing its top margin. setPullDownElastic
 * must run before any pull, since both touch methods ignore pulls while there is no header.
 */
package com.evvolin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;

/**
 * Vertical container whose content (the child after the header) is a scroll view. Pulling down
 * while the content is at its top opens the header at half the finger's distance; released past
 * the header's height, it stays open and the listener refreshes until finishRefresh closes it.
 */
public class PullDownScrollView extends LinearLayout {

	/**
	 * Called each time a release in the ready state starts a refresh.
	 */
	public interface OnRefreshListener {
		void onRefresh(PullDownScrollView view);
	}

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;
	/**
	 * Shared by the touch methods and finishRefresh; while REFRESHING, new pulls are refused.
	 */
	private int state = STATE_NORMAL;
	private RefreshHeader header;
	private OnRefreshListener refreshListener;
	/**
	 * Y of the last ACTION_DOWN, recorded in onInterceptTouchEvent; onTouchEvent measures the pull
	 * from it.
	 */
	private float downY;
	private int touchSlop;
	/**
	 * The arrow turns up on reaching READY, and going back turns it a further half turn to -360,
	 * which matches its starting orientation; setFillAfter keeps each end angle.
	 */
	private RotateAnimation upAnimation = createRotation(0, -180);
	private RotateAnimation downAnimation = createRotation(-180, -360);

	public PullDownScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private static RotateAnimation createRotation(float from, float to) {
		RotateAnimation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
		animation.setFillAfter(true);
		return animation;
	}

	public void setRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * Puts the header above the content, hidden by a negative top margin of its height.
	 */
	public void setPullDownElastic(RefreshHeader header) {
		this.header = header;
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, header.getHeaderHeight());
		// A margin of minus the height hides the header just above the top; a margin of 0 shows it
		// fully.
		params.topMargin = -header.getHeaderHeight();
		addView(header.getHeaderView(), 0, params);
	}

	public void setUpdateTime(String time) {
		finishRefresh(time);
	}

	/**
	 * Shows the time text and closes the header.
	 */
	public void finishRefresh(String time) {
		// The state is reset first so that the next pull is accepted.
		state = STATE_NORMAL;
		header.setTimeText(time);
		header.setProgressVisibility(INVISIBLE);
		header.setArrowVisibility(VISIBLE);
		header.setHintText("下拉可以刷新");
		setHeaderMargin(-header.getHeaderHeight());
	}

	private void setHeaderMargin(int margin) {
		LayoutParams params = (LayoutParams) header.getHeaderView().getLayoutParams();
		params.topMargin = margin;
		header.getHeaderView().setLayoutParams(params);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		}
		// Takes the gesture only for a downward move beyond the touch slop while the content child
		// (index 1, after the header) is at its top. For example, with a slop of 8 px a 5 px drag
		// stays with the child, and a 20 px drag from the top is taken.
		return ev.getAction() == MotionEvent.ACTION_MOVE && header != null && state != STATE_REFRESHING
				&& ev.getY() - downY > touchSlop && getChildCount() > 1 && !getChildAt(1).canScrollVertically(-1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// During a refresh the header stays fully open and touches go to LinearLayout.
		if (header == null || state == STATE_REFRESHING) {
			return super.onTouchEvent(ev);
		}
		int headerHeight = header.getHeaderHeight();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Half the finger distance minus the header height: with a 60 px header, an 80 px
				// drag gives -20, and a 120 px drag gives 0, where the header is fully shown.
				int margin = (int) ((ev.getY() - downY) / 2) - headerHeight;
				// Clamped so that an upward drag never pushes the header further than hidden.
				setHeaderMargin(Math.max(margin, -headerHeight));
				// State changes only when the threshold is crossed, so each arrow animation starts
				// once per crossing, not on every move.
				if (margin >= 0 && state == STATE_NORMAL) {
					state = STATE_READY;
					header.setHintText("释放立即刷新");
					header.startArrowAnimation(upAnimation);
				} else if (margin < 0 && state == STATE_READY) {
					state = STATE_NORMAL;
					header.setHintText("下拉可以刷新");
					header.startArrowAnimation(downAnimation);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A release in READY snaps the header fully open and calls the listener;
				// finishRefresh must be called later to close it.
				if (state == STATE_READY) {
					state = STATE_REFRESHING;
					setHeaderMargin(0);
					header.clearArrowAnimation();
					header.setArrowVisibility(INVISIBLE);
					header.setProgressVisibility(VISIBLE);
					header.setHintText("刷新中...");
					if (refreshListener != null) {
						refreshListener.onRefresh(this);
					}
				} else {
					// A release short of the full height hides the header again.
					setHeaderMargin(-headerHeight);
				}
				break;
		}
		// Returning true keeps the rest of this gesture's events coming here.
		return true;
	}
}
