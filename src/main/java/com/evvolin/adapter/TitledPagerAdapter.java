/*
 * Serves a list of fragments to a ViewPager and takes each page's title from an array at the same
 * index. The page count comes from the fragment list alone, so the titles array needs at least
 * that many entries or getPageTitle throws ArrayIndexOutOfBoundsException.
 */
package com.evvolin.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 选项卡的frag页
 *
 */
public class TitledPagerAdapter extends FragmentPagerAdapter{
    private ArrayList<Fragment> fragments;
    private String[] titles;

    public TitledPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, String[] titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Index i of the array titles page i, so the array order must match the fragment list.
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only for a position whose fragment is not yet added.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
