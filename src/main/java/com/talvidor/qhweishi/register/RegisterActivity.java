/*
 * Hosts the login screen and swaps its form between RegisterAccountFragment and
 * RegisterCodeFragment in register_container when the switch image is tapped. sLoginForm records
 * which form is shown, 0 for the account form and 1 for the code form. Each swap updates it and
 * the switch icon together. On API 23 and later the layout extends under a transparent status bar
 * with the light-status-bar flag set.
 */
package com.talvidor.qhweishi.register;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talvidor.qhweishi.R;

public class RegisterActivity extends AppCompatActivity {

    private static final String TAG = "RegisterActivity";
    /**
     * Static, so it outlives the activity; onCreate resets it to match the form it shows.
     */
    private static int sLoginForm = 0;

    private LinearLayout mLinearLayoutCompat;
    private ImageView mChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light-status-bar flag needs API 23, so older releases keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_register);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        initTitle();

        mLinearLayoutCompat = findViewById(R.id.register_linear);
        mChange = findViewById(R.id.register_change);
        replaceFragment(RegisterAccountFragment.newInstance());
        // The account form is the one shown now, whatever the last screen left.
        sLoginForm = 0;

        // toggles between account/password login and code login
        mChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than 0 or 1 matches neither branch, and the tap does nothing.
                if (sLoginForm == 1) {
                    replaceFragment(RegisterAccountFragment.newInstance());
                    sLoginForm = 0;
                    // The icon changes with each swap, so it stays in step with sLoginForm.
                    mChange.setImageResource(R.drawable.src_phone);
                } else if (sLoginForm == 0) {
                    replaceFragment(RegisterCodeFragment.newInstance());
                    sLoginForm = 1;
                    mChange.setImageResource(R.drawable.src_passward);
                }
            }
        });
    }

    private void initTitle() {
    }

    private void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes the form shown before, and nothing goes on the back stack, so Back
        // leaves the activity rather than returning to the other form.
        fragmentTransaction.replace(R.id.register_container, fragment);
        // commit is carried out later on the main thread, not at once.
        fragmentTransaction.commit();
    }
}
