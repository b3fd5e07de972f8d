/*
 * Hosts an AlarmFragment on a screen of its own, opened through newIntent, with the action bar
 * hidden and the title bar set to 报警事件.
 */
package com.talvidor.qhweishi.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.alarm.AlarmFragment;
import com.talvidor.qhweishi.base.BaseActivity;
import com.talvidor.qhweishi.base.BaseTitle;

/**
 * The event list of the card home: the alarm list on a screen of its own.
 */
public class EventActivity extends BaseActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, EventActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same status bar colour as UserActivity.
        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_event);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        ((BaseTitle) findViewById(R.id.event_base_title)).setTitle("报警事件");
        // Only a fresh start adds the fragment. After recreation the fragment manager restores the
        // one it had, and adding again would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.event_fragment_container, new AlarmFragment())
                    .commit();
        }
    }
}
