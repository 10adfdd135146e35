/*
 * Feeds a ViewPager from a list of PhotoViewerFragment pages. The page count is the list size, and
 * each position returns the fragment at that index of the list.
 */
package com.lorvovia.certificatepinninghelper.photoviewer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class PhotoViewerPagerAdapter extends FragmentPagerAdapter {

    /**
     * The caller's list is stored as given, so the adapter shows whatever that list holds.
     */
    private List<PhotoViewerFragment> fragments;

    public PhotoViewerPagerAdapter(FragmentManager fragmentManager, List<PhotoViewerFragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
