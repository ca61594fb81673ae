/*
 * Shows the user's helper and helpee lists as two tabs of a ViewPager, each tab a
 * HelperListFragment, with a floating button that opens the helper dialog. onCreate first shows
 * any notification text passed in the extras, then sends a logged-out user to LoginActivity before
 * building the screen. The starting tab comes from the "page" extra, which HelpeeSosListActivity
 * sets to 1 to return to the helpee tab. Up and back both lead to GeneralSettingActivity.
 */
package com.norrarix.fobobridge.activities;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialogs.DialogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * HelperActivity to display helper and helpee list.
 */
public class HelperActivity extends BaseActivity {
    private ViewPager viewPager;
    private TabLayout tabs;
    private FloatingActionButton fab;

    private int initialPage;
    private HelperPagerAdapter pagerAdapter;

    /**
     * Initialize layout display and data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper);

        Bundle extras = getIntent().getExtras();
        // A notification dialog appears when the extras carry content, unless ownNotification
        // marks the notification as the user's own.
        if (extras != null && extras.get("content") != null) {

            String content = extras.getString("content");
            String title = extras.getString("title");
            Boolean ownNotification = extras.getBoolean("ownNotification", false);

            if (!ownNotification) {
                DialogManager.showWarningDialog(this, title, content, null);
            }
        }

        // Returning here skips all view setup, so pagerAdapter stays null; onResume checks for
        // that.
        if (!FoboApplication.instance.getAuthHelper().isLoggedIn()) {
            openActivity(LoginActivity.class);
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.label_title_helper);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        pagerAdapter = new HelperPagerAdapter(getSupportFragmentManager(), true);
        viewPager.setAdapter(pagerAdapter);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens DialogManager's helper dialog with true and empty text arguments.
                DialogManager.showHelperDialog(HelperActivity.this, true, "", "", "", null);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The FAB is hidden while the pager is being dragged and shown again in every
                // other state.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    fab.setVisibility(View.GONE);
                } else {
                    fab.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        // Posted to the pager's queue so that the page is chosen after onCreate returns; a missing
        // "page" extra gives 0, the helper tab, and false jumps without the scroll animation.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                if (getIntent() != null) {
                    initialPage = getIntent().getIntExtra("page", 0);
                } else {
                    initialPage = 0;
                }

                viewPager.setCurrentItem(initialPage, false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up and back behave the same: this screen is finished and GeneralSettingActivity is
            // opened.
            this.finish();
            openActivity(GeneralSettingActivity.class);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed () {
        this.finish();
        openActivity(GeneralSettingActivity.class);
    }

    @Override
    public void onResume() {
        super.onResume();

        // pagerAdapter is null when onCreate redirected to login; otherwise the pager re-queries
        // its adapter each time this screen resumes.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Pager adapter displaying helper and helpee lists.
     * @extends FragmentPagerAdapter
     */
    class HelperPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fragments cached by position: 0 is the helper list and 1 the helpee list.
         */
        private final List<HelperListFragment> fragments;
        /**
         * Tab titles, in the same order as the fragments.
         */
        private final String[] titles = new String[]{getString(R.string.title_helper), getString(R.string.title_helpee)};
        Boolean helperFirst;

        public HelperPagerAdapter(FragmentManager fm, Boolean helperFirst) {
            super(fm);

            fragments = new ArrayList<HelperListFragment>();
            this.helperFirst = helperFirst;
        }

        @Override
        public Fragment getItem(int position) {
            if (fragments.size() > position && fragments.get(position) != null) {
                return fragments.get(position);
            } else {
                // Adding at an index needs the list to hold at least that many items, so position
                // 0 must be created before position 1.
                if (position == 0)
                    fragments.add(position, HelperListFragment.newInstance(true));
                else
                    fragments.add(position, HelperListFragment.newInstance(false));

                return fragments.get(position);
            }
        }

        @Override
        public int getCount() {
            // Fixed at two tabs, matching the titles array.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Log.e("position", position + "");
            return titles[position];
        }
    }
}
