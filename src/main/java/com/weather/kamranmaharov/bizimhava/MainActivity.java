/*
 * Sets the activity's layout and gives its ViewPager an adapter of NUM_PAGES pages, each a
 * fragment that ArrayListFragment.newInstance makes from the page's position.
 */
package com.weather.kamranmaharov.bizimhava;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * The launcher: a pager of five pages, today's conditions and the four forecast days.
 */
public class MainActivity extends FragmentActivity {
    static final int NUM_PAGES = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
    }

    private static class PagesAdapter extends FragmentPagerAdapter {
        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            // Position runs from 0 to NUM_PAGES - 1. FragmentPagerAdapter calls this only when the
            // fragment manager does not already hold a fragment for that position.
            return ArrayListFragment.newInstance(position);
        }
    }
}
