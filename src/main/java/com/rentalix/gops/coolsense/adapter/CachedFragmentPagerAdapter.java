/*
 * Records the fragment created for each page position in a sparse array until the pager destroys
 * that page, so callers can read live fragments back by position. Subclasses still supply the
 * pages and the page count, as with any state pager adapter.
 */
package com.rentalix.gops.coolsense.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Keeps the fragment for each position between instantiateItem and destroyItem, so getCachedFragment can reach
 * it.
 */
public abstract class CachedFragmentPagerAdapter extends FragmentStatePagerAdapter
{
    private SparseArray<Fragment> fragments;

    public CachedFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = new SparseArray<>();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public final Fragment getCachedFragment(int position) {
        // Returns null for any position that is not currently instantiated, including pages
        // already destroyed.
        return fragments.get(position);
    }
}
