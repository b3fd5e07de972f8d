/*
 * Shows the signed-in user's profile read-only: onCreate fetches the user from UserLab and copies
 * its username, nickname, phone, email and department name into five text views.
 */
package com.talvidor.qhweishi.user;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.BaseActivity;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.lab.UserLab;

public class AccountActivity extends BaseActivity {

    private User mUser;

    private TextView mCode,mName,mDept,mPhone,mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        getWindow().setStatusBarColor(Color.WHITE);

        // The user is read once per creation, so the views show the user as it was when this
        // screen opened.
        mUser = UserLab.getUser(this, null);

        mCode = findViewById(R.id.account_code);
        mName = findViewById(R.id.account_name);
        mPhone = findViewById(R.id.account_phone);
        mEmail = findViewById(R.id.account_email);
        mDept = findViewById(R.id.account_dept);

        // The view named code shows the username.
        mCode.setText(mUser.getUsername());
        mName.setText(mUser.getNickName());
        mPhone.setText(mUser.getPhone());
        mEmail.setText(mUser.getEmail());
        mDept.setText(mUser.getDeptName());
    }
}
