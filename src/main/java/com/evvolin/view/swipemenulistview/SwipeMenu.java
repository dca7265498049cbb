package com.evvolin.view.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons revealed by swiping one row, for rows of one adapter view type.
 */
public class SwipeMenu {

	List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();
	private int viewType;

	SwipeMenu(int viewType) {
		this.viewType = viewType;
	}

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}

	public int getViewType() {
		return viewType;
	}
}
