/*
 * Shows the images held in EventImageLab's shared list in a ViewPager, one EventImageFragment per
 * index, opening at the position passed to newIntent. Nothing here fills the list, so the screen
 * that starts this one must have filled it. The page count follows the list's size.
 */
package com.talvidor.qhweishi.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.BaseActivity;
import com.talvidor.qhweishi.entity.lab.EventImageLab;

/**
 * Pages through the event's images, starting at the one tapped.
 */
public class EventImageActivity extends BaseActivity {

    private static final String EXTRA_POSITION = "event_image_position";

    public static Intent newIntent(Context context, int position) {
        Intent intent = new Intent(context, EventImageActivity.class);
        intent.putExtra(EXTRA_POSITION, position);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_image);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        ViewPager viewPager = findViewById(R.id.event_image_view_pager);
        // The state adapter keeps only nearby pages and saves the state of the rest. With this
        // behaviour only the page on screen is resumed.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return EventImageFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return EventImageLab.getEventImages().size();
            }
        });
        // A missing extra opens the first image, and ViewPager clamps a position beyond the last
        // page to the last one.
        viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_POSITION, 0));
    }
}
