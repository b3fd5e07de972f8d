/*
 * Builds the signed-in home. It keeps the user from the login response in UserLab, then pairs
 * three pages with their tab ids and keeps the ViewPager and the RadioGroup in step through two
 * listeners. A swipe checks the page's tab, and a tab tap moves to its page without animation. The
 * user tab has no page: it opens UserActivity, and the bar is put back on the tab of the page on
 * screen.
 */
package com.talvidor.qhweishi.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.alarm.AlarmFragment;
import com.talvidor.qhweishi.base.BaseActivity;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.monitor.MonitorFragment;
import com.talvidor.qhweishi.user.UserActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The home after sign-in: a tab bar kept in step with a ViewPager of the dashboard, monitoring and
 * alarm pages; its last tab opens the user's page.
 */
public class VHomePageActivity extends BaseActivity {

    /**
     * Intent extra carrying the raw login response. When it is absent, UserLab returns the user it
     * already kept.
     */
    private static final String USER_MESSAGE = "userMessage";

    private List<Fragment> mFragments;
    // The tab of each page, in page order.
    private List<Integer> mTabs;
    private RadioGroup mRadioGroup;
    private ViewPager mViewPager;

    public static Intent newIntent(Context packContext, String response) {
        Intent intent = new Intent(packContext, VHomePageActivity.class);
        intent.putExtra(USER_MESSAGE, response);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages read the user, so it is kept before any of them is made.
        UserLab.getUser(this, getIntent().getStringExtra(USER_MESSAGE));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v_home_page);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        initPushSdk();

        mFragments = new ArrayList<>();
        mTabs = new ArrayList<>();
        addPage(R.id.v_home_tab_home, new HomepageFragment());
        addPage(R.id.v_home_tab_monitor, new MonitorFragment());
        addPage(R.id.v_home_tab_alarm, new AlarmFragment());
        mViewPager = findViewById(R.id.v_home_container);
        mRadioGroup = findViewById(R.id.v_home_radio_group);
        mViewPager.setAdapter(new HomeFragmentPagerAdapter(getSupportFragmentManager(), mFragments));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Checking the tab fires the checked-change listener, which asks for the page
                // already shown. ViewPager ignores that request, so the two listeners do not loop.
                mRadioGroup.check(mTabs.get(position));
            }
        });
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // indexOf maps a tab id back to its page, for example the monitor tab to 1. An id
                // not among the pages gives -1.
                int page = mTabs.indexOf(checkedId);
                if (page >= 0) {
                    mViewPager.setCurrentItem(page, false);
                } else if (checkedId == R.id.v_home_tab_user) {
                    // 我的 is a screen of its own; the bar stays on the page that shows.
                    startActivity(new Intent(VHomePageActivity.this, UserActivity.class));
                    // Re-checking fires this listener once more with a page tab, which moves to
                    // the page already shown. For example, tapping the user tab from the monitor
                    // page returns the bar to the monitor tab.
                    group.check(mTabs.get(mViewPager.getCurrentItem()));
                }
            }
        });
    }

    /**
     * Adds to both lists together, so a page's index is its tab's index. The two lists must grow
     * only through here.
     */
    private void addPage(int tab, Fragment page) {
        mTabs.add(tab);
        mFragments.add(page);
    }

    /**
     * Serves the prebuilt pages in list order.
     */
    private static class HomeFragmentPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mList;

        /**
         * The adapter uses the caller's list itself, so the pages it serves are the instances
         * built in onCreate.
         */
        HomeFragmentPagerAdapter(@NonNull FragmentManager fm, List<Fragment> list) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mList = list;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for a page its manager doesn't hold yet.
            return mList.get(position);
        }

        @Override
        public int getCount() {
            return mList.size();
        }
    }
}
