/*
 * Serves the main pager's pages from a fixed list of fragments: getItem returns the fragment at
 * the page index and getCount the list size, so page order is list order.
 */
package com.wa.status.saver.videodownload.views;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The main pager's pages: the given fragments, in order (Recent, Saved).
 */
public class StatusPageAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public StatusPageAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // An index outside the list throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
