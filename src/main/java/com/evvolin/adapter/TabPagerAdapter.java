/*
 * Serves a list of fragments to a ViewPager, one page per fragment, with each page's title taken
 * from a parallel list at the same index. The page count comes only from the fragment list, so
 * titles must hold at least as many entries or getPageTitle throws IndexOutOfBoundsException.
 */
package com.evvolin.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter{
    private List<Fragment> fragments;
    private List<String> titles;

    public TabPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, List<String> titles) {
        super(fragmentManager);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int i) {
        // FragmentPagerAdapter calls this only when the fragment for that position has not already
        // been added, so each fragment in the list is handed over as is.
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position i gets titles.get(i), so the two lists must stay in the same order.
        return titles.get(position);
    }


}
