/*
 * Implements the refresh header by inflating one layout in the constructor and forwarding each
 * setter to the arrow image, progress bar, hint text or time text found in that layout. The header
 * height is a fixed value set at construction, not measured from the layout.
 */
package com.evvolin.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvolin.R;

/**
 * Pull-to-refresh header with arrow, progress bar, hint and time text.
 */
public class RefreshTopView implements RefreshHeader {

	private Context context;
	private View headerView;
	private ImageView arrowImage;
	private ProgressBar progressBar;
	private TextView hintView;
	private TextView timeView;
	/**
	 * Pixel height derived from a fixed 60 dp and computed only once.
	 */
	private int headerHeight;

	public RefreshTopView(Context context) {

		this.context = context;

		// Every view field is filled here, so all of the interface methods rely on construction
		// having completed.
		initViews();
	}

	private void initViews() {
		headerView = LayoutInflater.from(context).inflate(R.layout.refresh_top_item, null);
		arrowImage = (ImageView) headerView
				.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headerView
				.findViewById(R.id.head_progressBar);
		hintView = (TextView) headerView.findViewById(R.id.refresh_hint);
		timeView = (TextView) headerView.findViewById(R.id.refresh_time);
		// Example: at density 2.0, 60 dp becomes 120 px; the int cast in dpToPx truncates
		// fractions, so density 1.33 gives 79.8, which becomes 79 px.
		headerHeight = dpToPx(context, 60);
	}

	private int dpToPx(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	@Override
	public View getHeaderView() {
		return headerView;
	}

	@Override
	public int getHeaderHeight() {
		return headerHeight;
	}

	@Override
	public void setArrowVisibility(int visibility) {
		arrowImage.setVisibility(visibility);
	}

	@Override
	public void startArrowAnimation(Animation animation) {
		arrowImage.startAnimation(animation);
	}

	@Override
	public void clearArrowAnimation() {
		arrowImage.clearAnimation();
	}

	@Override
	public void setProgressVisibility(int visibility) {
		progressBar.setVisibility(visibility);
	}

	@Override
	public void setHintText(String hint) {
		hintView.setText(hint);
	}

	@Override
	public void setTimeVisibility(int visibility) {
		timeView.setVisibility(visibility);
	}

	@Override
	public void setTimeText(String time) {
		timeView.setText(time);
	}

	@Override
	public void setState(int state, boolean isBack) {

	}

}
