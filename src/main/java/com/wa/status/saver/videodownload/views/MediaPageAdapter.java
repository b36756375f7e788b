/*
 * Feeds a view pager one MediaFragment per status path, in list order. The list is kept by
 * reference, not copied.
 */
package com.wa.status.saver.videodownload.views;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.wa.status.saver.videodownload.AppUtils;

import java.util.List;

public class MediaPageAdapter extends FragmentStatePagerAdapter {

    private List<String> statusPaths;

    public MediaPageAdapter(FragmentManager fm, List<String> statusPaths) {
        super(fm);
        this.statusPaths = statusPaths;
    }

    @Override
    public Fragment getItem(int position) {
        return new MediaFragment(AppUtils.mainActivity, statusPaths.get(position));
    }

    @Override
    public int getCount() {
        return statusPaths.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on each data change, so
        // removed or reordered paths never leave stale pages.
        return POSITION_NONE;
    }


}
