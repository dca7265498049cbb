/*
 * Contract between a pull-to-refresh list and its header: the list takes the header view and its
 * height, then drives the arrow, progress, hint and time display. The four STATE_ constants are
 * the state values passed to setState.
 */
package com.evvolin.view;

import android.view.View;
import android.view.animation.Animation;

/**
 * Header view of a pull-to-refresh list.
 */
public interface RefreshHeader {

	public static final int STATE_NORMAL = 0;
	public static final int STATE_RELEASE = 1;
	public static final int STATE_REFRESHING = 2;
	public static final int STATE_PULL = 3;

	public View getHeaderView();

	public int getHeaderHeight();

	public void setArrowVisibility(int visibility);

	public void startArrowAnimation(Animation animation);

	public void clearArrowAnimation();

	public void setProgressVisibility(int visibility);

	public void setHintText(String hint);

	public void setTimeVisibility(int visibility);

	public void setTimeText(String time);

	public void setState(int state, boolean isBack);
}
