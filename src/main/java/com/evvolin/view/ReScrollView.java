/*
 * A ScrollView that reports each scroll position change to one optional listener, passing itself
 * along with the new and old x and y offsets. The listener is called after the ScrollView's own
 * handling has run. Setting a new listener replaces the old one, and passing null turns the
 * reports off.
 */
package com.evvolin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 
*  监听ScrollView的消息
 *
 */
public class ReScrollView extends ScrollView {  
	    public ReScrollView(Context context, AttributeSet attrs, int defStyle) {  
	        super(context, attrs, defStyle);  
	    }  
	  
	    public ReScrollView(Context context, AttributeSet attrs) {  
	        super(context, attrs);  
	    }  
	  
	    public ReScrollView(Context context) {  
	        super(context);  
	    }  
	  
	    // 定义监听接口  
	    public interface OnScrollChangedListener {  
	        void onScrollChanged(ReScrollView scrollView, int x, int y, int oldx,  
                                  int oldy);  
	    }  
	  
	    private OnScrollChangedListener scrollListener = null;  
	  
	    public void setScrollViewListener(OnScrollChangedListener scrollViewListener) {  
	        scrollListener = scrollViewListener;  
	    }  
	  
	    @Override  
	    protected void onScrollChanged(int x, int y, int oldx, int oldy) {  
	        super.onScrollChanged(x, y, oldx, oldy);  
	        // With no listener set, a scroll changes only the view itself.
	        if (scrollListener != null) {  
	            scrollListener.onScrollChanged(this, x, y, oldx, oldy);  
	        }  
	    }  
	
	    public void onScrollViewChanged(ReScrollView scrollView, int x, int y, int oldx,
                                    int oldy) {
	    	
	    }
	}
