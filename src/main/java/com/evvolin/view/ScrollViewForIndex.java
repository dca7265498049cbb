/*
 * A ScrollView whose isFocused always returns true, whatever its real focus state, so any check of
 * its focus sees it as focused.
 */
package com.evvolin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * @ClassName: ScrollViewForIndex
*  自定义ScrollView组件,重写isFocused()方法，返回true；
 */
public class ScrollViewForIndex extends ScrollView {

	public ScrollViewForIndex(Context context) {
		super(context);
	}

	public ScrollViewForIndex(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewForIndex(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean isFocused() {
		return true;
	}

}
