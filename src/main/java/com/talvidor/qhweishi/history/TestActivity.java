/*
 * Plays one history Video full screen. It reads the Video from the extra that newIntent wrote and
 * hands the JzvdStd player the saved local path if there is one, otherwise the server url, then
 * starts playback.
 */
package com.talvidor.qhweishi.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import cn.jzvd.JzvdStd;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.entity.Video;

public class TestActivity extends AppCompatActivity {

    private JzvdStd mJzvdStd;

    private Video mVideo;

    private static final String EXTRA_HISTORY_VIDEO = "extra_history_extra";

    public static Intent newIntent(Context packageContext, Video video) {
        Intent intent = new Intent(packageContext, TestActivity.class);
        intent.putExtra(EXTRA_HISTORY_VIDEO,video);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        // Hides the action bar and sets the full-screen flag before setContentView, so the player
        // fills the whole window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_test);

        mVideo = (Video) getIntent().getSerializableExtra(EXTRA_HISTORY_VIDEO);

        mJzvdStd = findViewById(R.id.history_video);
        // onCreate already runs on the main thread, so this Runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // path is set only after a finished download and url only after the server reports
                // the clip ready; when both are null, setUp is skipped and startVideo is still
                // called.
                if (mVideo.getPath() != null) {
                    mJzvdStd.setUp(mVideo.getPath(), null);
                }else if (mVideo.getUrl() != null) {
                    mJzvdStd.setUp(mVideo.getUrl(), null);
                }
                mJzvdStd.startVideo();
            }
        });

    }
}
