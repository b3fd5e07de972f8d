/*
 * Shows the kept user's nickname and department under a title bar of 我的, and binds five rows
 * through open to the account, settings, agreement, privacy and VPrivacyActivity screens. It
 * parses nothing: the user comes from what UserLab kept at sign-in.
 */
package com.talvidor.qhweishi.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.BaseActivity;
import com.talvidor.qhweishi.base.BaseTitle;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.lab.UserLab;

/**
 * The user's page: name and department, and the rows to the account, the settings, the agreement
 * and the privacy policy.
 */
public class UserActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_user);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        ((BaseTitle) findViewById(R.id.user_base_title)).setTitle("我的");
        // A null response returns the user the home screen kept at sign-in. With none kept, the
        // result is null.
        User user = UserLab.getUser(this, null);
        ((TextView) findViewById(R.id.user_name)).setText(user.getNickName());
        ((TextView) findViewById(R.id.user_dept)).setText(user.getDeptName());
        open(R.id.user_account, AccountActivity.class);
        open(R.id.user_setting, SettingActivity.class);
        open(R.id.user_agreement, AgreementActivity.class);
        open(R.id.user_privacy, PrivacyActivity.class);
        open(R.id.user_vprivacy, VPrivacyActivity.class);
    }

    /**
     * Each row starts its screen as a new activity on top of this one. The screen class is
     * captured by the click listener.
     */
    private void open(int row, final Class<?> screen) {
        findViewById(row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserActivity.this, screen));
            }
        });
    }
}
