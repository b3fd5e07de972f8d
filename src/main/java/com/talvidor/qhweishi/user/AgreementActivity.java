/*
 * Shows the user agreement. onCreate hides the action bar, loads agreement.txt from the assets
 * into a Spanny through PrivacyDialog.getString, puts it in a text view and sets the BaseTitle
 * text. It differs from PrivacyActivity only in its layout, view ids, asset file and title.
 */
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
    private TextView agreementText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_agreement);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, hence the check; the
        // title text goes to the BaseTitle view instead.
        if (actionBar != null) {
            actionBar.hide();
        }
        mBaseTitle = findViewById(R.id.agreement_base_title);

        agreementText = findViewById(R.id.agreement_text);
        Spanny agreement = initAssets("agreement.txt");
        agreementText.setText(agreement);
        initTitle();
    }

    private void initTitle(){
        mBaseTitle.setTitle("用户协议");
    }

    /**
     * If the asset can't be opened, the IOException is printed and null is returned, which leaves
     * the text view empty.
     */
    private Spanny initAssets(String file){
        Spanny agreement = null;
        try {
            agreement = PrivacyDialog.getString(getAssets().open(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return agreement;
    }
}
