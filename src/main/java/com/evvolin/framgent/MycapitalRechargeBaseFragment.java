/*
 * Hosts two recharge pages in a ViewPager under a sliding tab strip and makes the new_image view
 * visible. onCreateView inflates the layout, finds the image, builds the pages and tabs, then
 * shows the image.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvolin.R;
import com.evvolin.adapter.TitledPagerAdapter;
import com.evvolin.base.BaseFragment;
import com.evvolin.view.PagerSlidingTabStrip;

import java.util.ArrayList;

public class MycapitalRechargeBaseFragment extends BaseFragment {

    private ArrayList<Fragment> fragments;
    /**
     * Kept in the same order as the fragments added in initTabsAndPager; both are passed together
     * to TitledPagerAdapter.
     */
    private String[] titles = {"立即充值", "转账充值"};
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private ImageView newImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.base_viewpager_notitle_layout, container, false);

        // Must run before showNewImage, which uses newImage and would throw NullPointerException
        // if it were still unset.
        initNewImage(inflate);
        initTabsAndPager(inflate);
        showNewImage();

        return inflate;
    }

    private void showNewImage() {
        newImage.setVisibility(View.VISIBLE);
    }


    private void initNewImage(View inflate) {
        newImage = (ImageView) inflate.findViewById(R.id.new_image);
    }

    private void initTabsAndPager(View inflate) {
        fragments = new ArrayList<>();
        tabStrip = (PagerSlidingTabStrip) inflate.findViewById(R.id.tabs);
        viewPager = (ViewPager) inflate.findViewById(R.id.viewpager);
        fragments.add(new MycapitalRechargeFragment());
        fragments.add(new MycapitalRechargesFragment());
        // The child fragment manager is used because the pages live inside this fragment.
        viewPager.setAdapter(new TitledPagerAdapter(getChildFragmentManager(), fragments, titles));
        tabStrip.setViewPager(viewPager);
        // Page changes trigger no action; all three callbacks are empty.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
