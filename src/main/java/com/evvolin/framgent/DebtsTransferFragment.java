/*
 * Shows a title bar over a pager that holds one `DebtsNormalFragment`, with the tab strip hidden
 * because there is only one page. The home button is hidden, and the back button asks the host
 * activity to open its drawer.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.adapter.TitledPagerAdapter;
import com.evvolin.base.BaseFragment;
import com.evvolin.view.PagerSlidingTabStrip;

import java.util.ArrayList;

public class DebtsTransferFragment extends BaseFragment {

	private ArrayList<Fragment> fragments;
	/**
	 * One title for the single page that `initPager` adds.
	 */
	private String[] titles = { "预期收益型项目"};
	/**
	 * The host activity must implement this, because the back button casts the activity to it.
	 */
	public interface BackListener {
		public void openDrawer();
	}

	private RelativeLayout titleLayout;
	private ImageButton backButton;
	private ImageButton homeButton;
	private TextView titleText;

	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fra_debts_transfer_layout, container, false);

		// The title views must be bound before `initTitleBar` sets their listeners and text.
		bindTitleBar(v);
		initPager(v);

		 initTitleBar();
		return v;
	}

	private void bindTitleBar(View v) {
		titleLayout = (RelativeLayout) v.findViewById(R.id.fra_debt_transfer_title);
		titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
	}

	private void initPager(View v) {
		fragments = new ArrayList<Fragment>();

		tabStrip = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
		viewPager = (ViewPager) v.findViewById(R.id.viewpager);

		DebtsNormalFragment f0 = new DebtsNormalFragment();
		fragments.add(f0);

		// 初始化pager
		TitledPagerAdapter adapter0 = new TitledPagerAdapter(
				getChildFragmentManager(), fragments, titles);
		viewPager.setAdapter(adapter0);
		tabStrip.setViewPager(viewPager);
		// Hidden because a single page needs no tabs.
		tabStrip.setVisibility(View.GONE);
	}

	private void initTitleBar() {

		// 去首页
		homeButton.setVisibility(View.INVISIBLE);
		// 返回按钮交给宿主 Activity 处理
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((BackListener) getActivity()).openDrawer();
			}
		});

		titleText.setText("项目出让");
	}

}
