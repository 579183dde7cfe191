package com.beltania.rednews.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of fragments with titles. HomeFr rebuilds its pages with a new adapter on the same
 * FragmentManager, so every page gets a new item id (the pager's fragment tag) and the pages of
 * an earlier list are removed: the pager then shows the new fragments, not the old ones.
 */
public class CNKFixedPagerAdapter extends FragmentPagerAdapter {
    private static long nextId = 0;
    private final FragmentManager fm;
    private String[] titles;
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private long[] ids = new long[0];

    public CNKFixedPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fm = fm;
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    public void setFragments(List<Fragment> fragments) {
        List<Fragment> added = fm.getFragments();
        FragmentTransaction ft = null;
        for (int i = 0; added != null && i < added.size(); i++) {
            Fragment f = added.get(i);
            if (f != null && !fragments.contains(f) && f.getTag() != null && f.getTag().startsWith("android:switcher:")) {
                ft = ft == null ? fm.beginTransaction() : ft;
                ft.remove(f);
            }
        }
        if (ft != null) {
            ft.commitAllowingStateLoss();
        }
        this.fragments = fragments;
        ids = new long[fragments.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = nextId++;
        }
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        return ids[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles != null && position < titles.length ? titles[position] : null;
    }
}
