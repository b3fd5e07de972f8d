/*
 * A video view that draws into a SurfaceView it owns and exposes that view as its render view.
 * initVideoView builds the inner view before the base class setup runs. Each new video size
 * resizes the surface buffer and triggers a relayout, where onMeasure sizes the view from the
 * aspect ratio and the video size. Surface lifecycle events are passed to the render callback, if
 * one is set.
 */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.pili.pldroid.player.common.ViewMeasurer;

public class PLVideoView extends PLBaseVideoView {
    /**
     * Assigned only in initVideoView, so getSurfaceView and the z-order setters return or use null
     * until then.
     */
    private PLSurfaceRenderView mRenderView;

    public PLVideoView(Context context) {
        super(context);
    }

    public PLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PLVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SurfaceView getSurfaceView(){
        return mRenderView;
    }

    @Override
    protected void initVideoView(Context context) {
        // Created before delegating so that any getRenderView call made during super.initVideoView
        // returns this view instead of null.
        mRenderView = new PLSurfaceRenderView(context);
        super.initVideoView(context);
    }

    @Override
    protected IRenderView getRenderView() {
        return mRenderView;
    }

    /**
     * Android applies these z-order settings only if they are made before the surface view's
     * window is attached.
     */
    public void setZOrderOnTop(boolean onTop) {
        mRenderView.setZOrderOnTop(onTop);
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay){
        mRenderView.setZOrderMediaOverlay(isMediaOverlay);
    }

    private class PLSurfaceRenderView extends SurfaceView implements
            IRenderView {
        /**
         * Both stay 0 until setVideoSize is called, and onMeasure passes them on as they are.
         */
        private int mVideoWidth = 0;
        private int mVideoHeight = 0;
        private IRenderCallback mIRenderCallback;

        public PLSurfaceRenderView(Context context) {
            super(context);
            // Registered in the constructor, so surface events that arrive before
            // setRenderCallback are dropped by the null checks.
            getHolder().addCallback(mSurfaceCallback);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            ViewMeasurer.Dimension mDim = ViewMeasurer.measure(getDisplayAspectRatio(),
                    widthMeasureSpec, heightMeasureSpec, mVideoWidth, mVideoHeight, 6789, -1, -1);

            setMeasuredDimension(mDim.viewWidth, mDim.viewHeight);
        }

        @Override
        public void setVideoSize(int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;

            // Sets the buffer to the video's pixel size whatever the view size, and the relayout
            // calls onMeasure again.
            getHolder().setFixedSize(width, height);
            requestLayout();
        }

        @Override
        public void setRenderCallback(IRenderCallback callback) {
            mIRenderCallback = callback;
        }

        @Override
        public View getView() {
            return this;
        }

        private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The size is passed as 0, 0 here; the real size arrives through surfaceChanged.
                if (mIRenderCallback != null) {
                    mIRenderCallback.onSurfaceCreated(
                            holder.getSurface(), 0, 0);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
                if (mIRenderCallback != null) {
                    mIRenderCallback.onSurfaceChanged(
                            holder.getSurface(), width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mIRenderCallback != null) {
                    mIRenderCallback.onSurfaceDestroyed(holder.getSurface());
                    mSurface=null;
                }
            }
        };
    }
}
