package com.talvidor.qhweishi.user;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.binaryfork.spanny.Spanny;
import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.BaseActivity;
import com.talvidor.qhweishi.base.BaseTitle;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.register.PrivacyDialog;

import java.io.IOException;

public class AgreementActivity extends BaseActivity {
    private User mUser;
    private BaseTitle mBaseTitle;
    private TextView privacyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_agreement);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mBaseTitle = findViewById(R.id.agreement_base_title);

        privacyText = findViewById(R.id.agreement_text);
        Spanny privacy = initAssets("agreement.txt");
        privacyText.setText(privacy);
        initTitle();
    }

    private void initTitle(){
        mBaseTitle.setTitle("用户协议");
    }

    private Spanny initAssets(String file){
        Spanny privacy = null;
        try {
            privacy = PrivacyDialog.getString(getAssets().open(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return privacy;
    }
}
