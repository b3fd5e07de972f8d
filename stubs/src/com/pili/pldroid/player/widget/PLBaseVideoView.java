/*
 * Stand-in for the player SDK's base video view and its render view interface (PLDroidPlayer),
 * whose native decoder is not rebuilt: it holds the subclass's render view, keeps the path and the
 * play state, and says which path it plays.
 */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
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

    /** The view that the picture is drawn into. */
    public interface IRenderView {
        void setVideoSize(int width, int height);

        void setRenderCallback(IRenderCallback callback);

        View getView();

        interface IRenderCallback {
            void onSurfaceCreated(Surface surface, int width, int height);

            void onSurfaceChanged(Surface surface, int width, int height);

            void onSurfaceDestroyed(Surface surface);
        }
    }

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

    public void stopPlayback() {
        stop();
    }

    public void stop() {
        mPlaying = false;
        showState();
    }

    private void showState() {
        setContentDescription((mPlaying ? "playing " : "stopped ") + mVideoPath);
    }
}
