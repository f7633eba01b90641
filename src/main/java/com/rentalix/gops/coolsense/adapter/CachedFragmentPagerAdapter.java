package com.rentalix.gops.coolsense.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.q;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Keeps the fragment for each position between the two a overrides, so getCachedFragment can reach
 * it.
 */
public abstract class CachedFragmentPagerAdapter extends q
{
    private SparseArray<Fragment> fragments;

    public CachedFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = new SparseArray<>();
    }

    @Override
    public final Object a(ViewGroup container, int position) {
        final Fragment fragment = (Fragment) super.a(container, position);
        // Replaces any fragment already cached at this position.
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public final void a(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.a(container, position, object);
    }

    /**
     * Returns null when nothing is cached for the position.
     */
    public final Fragment getCachedFragment(int position) {
        return fragments.get(position);
    }
}
