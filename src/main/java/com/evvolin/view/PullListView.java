/*
 * A ListView with pull-to-refresh at the top and load-more at the bottom. A header and a footer
 * are kept hidden by a negative top padding equal to their measured height. onTouchEvent grows the
 * header as the user drags and moves refreshState from NORMAL to READY to REFRESHING, then calls
 * onRefresh on release. The view is its own scroll listener, so when scrolling stops on the last
 * row it shows the footer and calls onLoadMore. The caller must call onRefreshComplete after
 * either callback to hide the header or footer again.
 */
package com.evvolin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.util.StringUtils;

public class PullListView extends ListView implements AbsListView.OnScrollListener {

    private OnRefreshListener refreshListener;//下拉刷新接口

    private View headerView;// 顶部布局文件；
    private View footerView;// 底部布局文件；

    private int headerHeight;// 顶部布局文件的高度；
    private int footerHeight;// 底部布局文件的高度；

    /**
     * Set when the footer is shown and onLoadMore fires, and cleared only in onRefreshComplete, so
     * reaching the bottom again does nothing until the load is reported done.
     */
    private boolean isLoadingMore;// 标记是否正在加载更多

    private RotateAnimation rotateUpAnimation;// 向上转的箭头的动画
    private RotateAnimation rotateDownAnimation;// 向下转的箭头的动画

    private ImageView arrowImage;// 顶部布局文件中的箭头
    private ProgressBar progressBar;// 顶部布局文件的圆形进度条
    private TextView tipText;// 顶部布局文件的提示信息
    private TextView timeText;// 顶部布局文件的最新刷新时间
    private final int STATE_NORMAL = 0;// 正常状态
    private final int STATE_READY = 1;// 准备刷新状态
    private final int STATE_REFRESHING = 2;// 正在刷新状态
    /**
     * Moves NORMAL to READY and back while dragging, READY to REFRESHING on release, and returns
     * to NORMAL only in onRefreshComplete.
     */
    private int refreshState = STATE_NORMAL;// 记录当前是什么状态
    private int downY;// 按下时y的值

    public PullListView(Context context) {
        super(context);
        initView();
    }

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PullListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {

        // Load-more depends on this registration; a later setOnScrollListener call from outside
        // would replace it and stop onLoadMore.
        setOnScrollListener(this);
        initHeaderView();// 初始化顶部布局文件
        initAnimation();// 初始化动画；
        initFooterView();//初始化底部正在加载更多的布局文件；
    }

    /**
     * 初始化顶部布局文件；
     */
    private void initHeaderView() {
        headerView = View.inflate(getContext(), R.layout.refrash_header_layout,
                null);
        arrowImage = (ImageView) headerView.findViewById(R.id.refrash_header_iv);
        progressBar = (ProgressBar) headerView
                .findViewById(R.id.refrash_header_pb);
        tipText = (TextView) headerView.findViewById(R.id.refrash_header_tv);
        timeText = (TextView) headerView
                .findViewById(R.id.refrash_header_tv_time);

        // A spec of 0 is UNSPECIFIED with size 0, so the header reports its natural height;
        // padding it up by that height hides it completely.
        headerView.measure(0, 0);
        headerHeight = headerView.getMeasuredHeight();
        headerView.setPadding(0, -headerHeight, 0, 0);

        addHeaderView(headerView);
    }

    /**
     * 初始化向上转、向下转的动画；
     */
    private void initAnimation() {
        rotateUpAnimation = new RotateAnimation(0f, -180f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateUpAnimation.setDuration(300);
        rotateUpAnimation.setFillAfter(true);

        // Starts at -180, where rotateUpAnimation leaves the arrow because of fillAfter, and ends
        // at -360, which looks the same as the original direction.
        rotateDownAnimation = new RotateAnimation(-180f, -360f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnimation.setDuration(300);
        rotateDownAnimation.setFillAfter(true);
    }

    /**
     * 初始化底部布局 正在加载更多...
     */
    private void initFooterView() {
        footerView = View.inflate(getContext(),
                R.layout.refresh_footer_layout, null);

        footerView.measure(0, 0);
        footerHeight = footerView.getMeasuredHeight();
        footerView.setPadding(0, -footerHeight, 0, 0);
        addFooterView(footerView);
    }

    /**
     * 触摸事件 处理下拉刷新效果；
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (refreshState == STATE_REFRESHING) {
                    break;
                }

                int deltaY = (int) (ev.getY() - downY);// 移动的距离
                // Example: with headerHeight 60, a 40 px drag gives -20, so 40 px of header shows;
                // a 70 px drag gives 10, which counts as fully pulled.
                int paddingTop = -headerHeight + deltaY;

                // Only a downward drag (deltaY > 0) while the first row is visible expands the
                // header; upward moves leave it alone.
                if (paddingTop > -headerHeight
                        && getFirstVisiblePosition() == 0) {
                    headerView.setPadding(0, paddingTop, 0, 0);
                    // The state changes only when the drag crosses zero padding, so the arrow
                    // animation starts once per crossing and not on every move event.
                    if (paddingTop >= 0 && refreshState == STATE_NORMAL) {
                        refreshState = STATE_READY;
                        changeHeaderState();
                    } else if (paddingTop < 0 && refreshState == STATE_READY) {
                        refreshState = STATE_NORMAL;
                        changeHeaderState();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Below the threshold the header snaps back out of view. When READY it is shown at
                // full height and refresh starts. When already REFRESHING nothing changes.
                if (refreshState == STATE_NORMAL) {
                    headerView.setPadding(0, -headerHeight, 0, 0);
                } else if (refreshState == STATE_READY) {
                    headerView.setPadding(0, 0, 0, 0);
                    refreshState = STATE_REFRESHING;
                    changeHeaderState();

                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                }
        }

        // Every event still reaches ListView, so normal scrolling and clicks keep working during a
        // pull.
        return super.onTouchEvent(ev);
    }

    /**
     * 根据当前的状态，改变界面显示
     */
    private void changeHeaderState() {
        switch (refreshState) {
            case STATE_NORMAL:
                tipText.setText("下拉可以刷新");
                arrowImage.startAnimation(rotateDownAnimation);
                break;
            case STATE_READY:
                tipText.setText("释放立即刷新");
                arrowImage.startAnimation(rotateUpAnimation);
                break;
            case STATE_REFRESHING:
                // Clearing first removes the rotation held by fillAfter, so the arrow is not left
                // turned after the refresh.
                arrowImage.clearAnimation();
                arrowImage.setVisibility(INVISIBLE);

                progressBar.setVisibility(VISIBLE);
                tipText.setText("刷新中...");
                break;
        }
    }

    /**
     * 刷新或者加载完之后隐藏
     */
    public void onRefreshComplete() {
        // Which part to reset is decided by isLoadingMore alone: the footer if a load-more is
        // pending, otherwise the header.
        if (isLoadingMore) {
            footerView.setPadding(0, -footerHeight, 0, 0);
            isLoadingMore = false;
        } else {

            headerView.setPadding(0, -headerHeight, 0, 0);
            refreshState = STATE_NORMAL;

            progressBar.setVisibility(INVISIBLE);
            arrowImage.setVisibility(VISIBLE);
            tipText.setText("下拉可以刷新");
            // The time label is updated only when a header refresh completes, not after load-more.
            timeText.setText("最后刷新：" + StringUtils.getCurrentTime());
        }
    }

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * Both callbacks go to the one listener set through setOnRefreshListener.
     */
    public interface OnRefreshListener {
        public void onRefresh();//下拉刷新

        public void onLoadMore();//加载更多

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the header and footer rows, so this matches when scrolling has stopped
        // with the footer row visible.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && getLastVisiblePosition() == (getCount() - 1)) {
            // 加载更多
            if (!isLoadingMore) {//避免重复加载，添加此标记判断
                isLoadingMore = true;
                footerView.setPadding(0, 0, 0, 0);
                setSelection(getCount());// 跳到自定义的listview的最后一个条目

                if (refreshListener != null) {
                    refreshListener.onLoadMore();
                }
            }

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

}
