/*
 * Adds a single scroll listener to ReScrollView and passes it the new vertical position after the
 * superclass handles each scroll change. Setting a listener replaces the previous one, and null
 * turns reporting off.
 */
package com.evvolin.view;

import android.content.Context;
import android.util.AttributeSet;

public class InformationScrollView extends ReScrollView {

    public InformationScrollView(Context context) {
        super(context);
    }

    public InformationScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InformationScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private OnScrollListener scrollListener;

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Only the new top offset is reported; the horizontal and previous positions are
            // dropped.
            scrollListener.onScroll(t);
        }
    }

    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface OnScrollListener {
        // return view scroll Y
        void onScroll(int scrollY);
    }
}
