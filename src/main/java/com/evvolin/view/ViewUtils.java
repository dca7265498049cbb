/*
 * Static view helpers: a per-holder cache of child lookups kept in the holder's tag, a version
 * switch for setting backgrounds, measuring a view to its content size, and counting list rows
 * including headers and footers.
 */
package com.evvolin.view;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;

import com.evvolin.util.AppUtils;

import java.util.List;

/**
 * 与View相关的工具类 包括{@link #findView}、{@link #setBackgroundCompat}等方法
 */
public class ViewUtils {

	// 通过 tag 中的 SparseArray 缓存查找过的子 View
	public static <T extends View> T findView(View holder, int id) {
		// The holder's tag must be empty or already be this cache; any other tag object makes this
		// cast throw ClassCastException.
		SparseArray<View> viewSparseArray = (SparseArray<View>) holder.getTag();
		if (viewSparseArray == null) {
			viewSparseArray = new SparseArray<View>();
			holder.setTag(viewSparseArray);
		}
		View childView = viewSparseArray.get(id);
		if (childView == null) {
			childView = holder.findViewById(id);
			viewSparseArray.put(id, childView);
		}
		return (T) childView;
	}

	
	public static void setBackgroundCompat(View v, Drawable background) {
		// setBackground exists only from API 16, so older releases use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackgroundDrawable(background);
		} else {
			v.setBackground(background);
		}
	}


	public static int getViewHeight(View view) {
		measureView(view);
		return view.getMeasuredHeight();
	}


	public static int getViewWidth(View view) {
		measureView(view);
		return view.getMeasuredWidth();
	}

	
	public static void measureView(View view) {
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		// The width is unconstrained and the height is capped only by a very large AT_MOST limit,
		// so the view reports its content size.
		int h = View.MeasureSpec.makeMeasureSpec((1 << 29) - 1,
				View.MeasureSpec.AT_MOST);
		view.measure(w, h);
	}

	
	/**
	 * Example: 10 items, 1 header and 1 footer give 12. A null list view, or a list that
	 * AppUtils.isEmpty reports as empty, gives 0 whatever the header count.
	 */
	public static int getTotalItemCount(ListView listView, List<?> list) {
		if (listView == null || AppUtils.isEmpty(list)) {
			return 0;
		}
		return list.size() + listView.getHeaderViewsCount()
				+ listView.getFooterViewsCount();
	}
}
