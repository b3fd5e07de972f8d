/*
 * Stand-in for the player SDK's base video view (PLDroidPlayer), whose native decoder is not
 * rebuilt: it holds the subclass's render view, keeps the path and the play state, and says which
 * path it plays.
 */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.FrameLayout;

public abstract class PLBaseVideoView extends FrameLayout {

    protected Surface mSurface;
    private String mVideoPath;
    private boolean mPlaying;

    public PLBaseVideoView(Context context) {
        super(context);
        initVideoView(context);
    }

    public PLBaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView(context);
    }

    public PLBaseVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView(context);
    }

    public PLBaseVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initVideoView(context);
    }

    protected void initVideoView(Context context) {
        IRenderView renderView = getRenderView();
        if (renderView != null) {
            addView(renderView.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    protected abstract IRenderView getRenderView();

    public int getDisplayAspectRatio() {
        return 1;
    }

    public void setVideoPath(String path) {
        mVideoPath = path;
        mPlaying = false;
        showState();
    }

    public void start() {
        mPlaying = mVideoPath != null;
        showState();
    }

    public void stop() {
        mPlaying = false;
        showState();
    }

    private void showState() {
        setContentDescription((mPlaying ? "playing " : "stopped ") + mVideoPath);
    }
}
