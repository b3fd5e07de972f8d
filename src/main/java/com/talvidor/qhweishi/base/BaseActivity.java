package com.talvidor.qhweishi.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Every screen of the app registers here, so that ActivityCollector can close them all.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }
}
