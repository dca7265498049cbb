/*
 * Provides a swipe-menu list with pull-to-refresh at the top and load-more at the bottom, and
 * reports both through one RefreshListener. The header and footer are hidden by a negative top
 * padding equal to their measured height. onTouchEvent reveals the header as the finger drags and
 * moves through three states (idle, ready, refreshing). onScrollStateChanged reveals the footer
 * once scrolling stops on the last row. The owner must call onRefreshComplete() after either
 * callback's work ends; it hides the part that loadingMore marks as active.
 */
package com.evvolin.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.view.swipemenulistview.SwipeMenuListView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StationNewsListView extends SwipeMenuListView implements AbsListView.OnScrollListener {

	private View headerView;

	private ImageView arrowImage;
	private ProgressBar progressBar;
	private TextView statusText;
	private TextView timeText;

	private RotateAnimation flipUpAnimation;
	private RotateAnimation flipDownAnimation;

	private int headerHeight;
	private int footerHeight;
	private int touchStartY;

	private final int STATE_IDLE = 0;
	private final int STATE_READY = 1;
	private final int STATE_REFRESHING = 2;

	private int state = STATE_IDLE;
	private View footerView;// 加载更多布局 对象
	private RefreshListener refreshListener;
	// 加载更多标志位 为了区分是 下拉刷新 加载更多
	private boolean loadingMore = false;

	public StationNewsListView(Context context) {
		super(context);
		init();
	}

	public StationNewsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StationNewsListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		// The list listens to its own scroll state to detect when it reaches the end.
		setOnScrollListener(this);

		initHeader();
		initAnimations();
		initFooter();
	}

	private void initHeader() {

		headerView = View.inflate(getContext(), R.layout.refrash_header_layout,
				null);

		arrowImage = (ImageView) headerView
				.findViewById(R.id.refrash_header_iv);
		progressBar = (ProgressBar) headerView
				.findViewById(R.id.refrash_header_pb);
		statusText = (TextView) headerView.findViewById(R.id.refrash_header_tv);
		timeText = (TextView) headerView
				.findViewById(R.id.refrash_header_tv_time);

		// measure(0, 0) passes UNSPECIFIED specs of size 0, so the header takes its natural
		// content height before layout.
		headerView.measure(0, 0);
		headerHeight = headerView.getMeasuredHeight();

		// A top padding of -headerHeight pulls the header fully above the list, while a padding of
		// 0 shows it at full height.
		headerView.setPadding(0, -headerHeight, 0, 0);

		addHeaderView(headerView);
	}

	private void initAnimations() {

		// The arrow turns half a turn when the drag reaches the ready point and turns on to -360
		// when dragged back; fillAfter holds the end angle between the two animations.
		flipUpAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setDuration(300);
		flipUpAnimation.setFillAfter(true);

		flipDownAnimation = new RotateAnimation(-180, -360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setDuration(300);
		flipDownAnimation.setFillAfter(true);
	}

	private void initFooter() {
		footerView = View.inflate(getContext(),
				R.layout.refresh_footer_layout, null);
		footerView.measure(0, 0);
		footerHeight = footerView.getMeasuredHeight();
		footerView.setPadding(0, -footerHeight, 0, 0);
		addFooterView(footerView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Start of the drag; ACTION_MOVE measures distances from this point.
			touchStartY = (int) event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// Releasing short of the threshold hides the header again. Releasing past it pins the
			// header fully open and starts the refresh.
			if (state == STATE_IDLE) {
				headerView.setPadding(0, -headerHeight, 0, 0);
			} else if (state == STATE_READY) {
				headerView.setPadding(0, 0, 0, 0);
				state = STATE_REFRESHING;
				updateHeaderState();
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == STATE_REFRESHING) {
				break;
			}
			// Example with headerHeight 60: a 40 px pull gives paddingTop -20, so the header is
			// partly visible and the list stays idle; a 70 px pull gives 10, which switches to
			// ready. This applies only to downward pulls while the first row is in view.
			int dis = (int) (event.getY() - touchStartY);
			int paddingTop = -headerHeight + dis;
			if (paddingTop > -headerHeight && getFirstVisiblePosition() == 0) {
				headerView.setPadding(0, paddingTop, 0, 0);
				if (paddingTop >= 0 && state == STATE_IDLE) {
					state = STATE_READY;
					updateHeaderState();
				} else if (paddingTop < 0 && state == STATE_READY) {
					state = STATE_IDLE;
					updateHeaderState();
				}
			}
			break;
		}

		// Every event is still passed on to the base class.
		return super.onTouchEvent(event);
	}

	/**
	 * Called only when the state changes, so each arrow animation starts once per crossing of the
	 * threshold.
	 */
	private void updateHeaderState() {
		switch (state) {
		case STATE_IDLE:
			statusText.setText("下拉刷新");
			arrowImage.startAnimation(flipDownAnimation);
			break;
		case STATE_READY:
			statusText.setText("释放更新");
			arrowImage.startAnimation(flipUpAnimation);
			break;
		case STATE_REFRESHING:
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			statusText.setText("刷新中");
			break;
		default:
			break;
		}
	}

	public void onRefreshComplete() {
		// Each call closes only the mode that loadingMore marks.
		if (loadingMore == true) {// 加载更多结束
			footerView.setPadding(0, -footerHeight, 0, 0);
			loadingMore = false;
		} else {// 下拉刷新完成
			headerView.setPadding(0, -headerHeight, 0, 0);
			state = STATE_IDLE;
			progressBar.setVisibility(View.INVISIBLE);
			arrowImage.setVisibility(View.VISIBLE);
			statusText.setText("下拉刷新");
			timeText.setText("更新于：" + getCurrentTime());
		}
	}

	@SuppressLint("SimpleDateFormat")
	public String getCurrentTime() {
		// Two-digit year, and hyphens also separate the hours, minutes and seconds.
		SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH-mm-ss");
		return format.format(new Date());
	}

	public void setOnRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * 下拉刷新与加载更多的事件监听接口
	 */
	public interface RefreshListener {

		public void onRefresh();
		/**
		 * 加载更多事件接口
		 */
		public void onLoadMore();

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount() includes the header and footer rows, so this fires when the footer row is the
		// last visible one. loadingMore blocks repeat calls until onRefreshComplete().
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			if (getLastVisiblePosition() == getCount() - 1) {
				if (!loadingMore) {// 如果不是正在加载更多，那么执行
					loadingMore = true;
					footerView.setPadding(0, 0, 0, 0);
					// Moves to the end of the list so the footer that was just expanded is in
					// view.
					setSelection(getCount());
					if (refreshListener != null) {
						refreshListener.onLoadMore();
					}
				}
			}
		}
	}
}
