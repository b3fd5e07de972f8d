/*
 * Hosts a TextureView child that shows short-video frames. The child can be rotated by 0, 90, 180
 * or 270 degrees, and the whole view can be mirrored. In split modes the rendered image is
 * stretched along one axis so the video keeps its aspect ratio. setDisplayOrientation stores the
 * angle and asks for a new layout; onMeasure then measures the first child, with swapped specs for
 * quarter turns, and pairs a rotation about the child's top-left corner with a translation that
 * brings it back into bounds, while onLayout uses matching swapped extents. The outer view owns
 * the SurfaceTexture and its Surface: the first available texture is kept and handed to the render
 * callback, later ones are replaced by it, and stopPlayback frees both once the TextureView has no
 * texture.
 */
package com.pili.pldroid.player.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.pili.pldroid.player.common.Logger;
import com.pili.pldroid.player.common.ViewMeasurer;

/**
 * This widget can be used to play short video.
 * {@link this#setMirror}
 * {@link this#setDisplayOrientation(int)}
 * {@link this#getDisplayOrientation()}
 * <p>
 * {@link this#setSplitMode(int, int, int)}
 * {@link this#disableSplitMode()}
 */
public class PLShortVideoTextureView extends PLBaseShortVideoView {
    /**
     * Split the texture view horizontally.
     */
    public static final int SPLIT_MODE_HORIZONTAL = 5678;

    /**
     * Split the texture view vertically.
     */
    public static final int SPLIT_MODE_VERTICAL = 4567;

    /**
     * Do not split.
     */
    public static final int SPLIT_MODE_NONE = 6789;

    private final static String TAG = "PLShortVideoTextureView";

    /**
     * Created in initVideoView; it is both the view returned by getTextureView and the IRenderView
     * given to the base class.
     */
    private PLShortTextureRenderView mRenderView;
    private int mDisplayOrientation = 0;
    /**
     * Texture kept across availability events: set by the first onSurfaceTextureAvailable and
     * cleared only by releaseSurfaceTexture, so while it is non-null any newly created texture is
     * swapped for it.
     */
    private SurfaceTexture mSurfaceTexture;
    /**
     * Surface wrapping mSurfaceTexture, created and released together with it; it is the Surface
     * passed to the render callback.
     */
    private Surface mSurface = null;
    /**
     * Split settings read by the render view's onMeasure; the preferred sizes are -1 when no split
     * is set.
     */
    private int mSplitMode = SPLIT_MODE_NONE;
    private int mPreferredSplitWidth = -1;
    private int mPreferredSplitHeight = -1;
    /**
     * Matrix reused on every render-view measure; mScaledX and mScaledY hold the last factors,
     * with -1 for both meaning identity.
     */
    private Matrix mTransformMatrix = new Matrix();
    private float mScaledX = -1;
    private float mScaledY = -1;
    /**
     * First child, captured on attach; while it is null, measure and layout fall back to the base
     * behaviour without rotation.
     */
    private View mChildView;

    public PLShortVideoTextureView(Context context) {
        super(context);
    }

    public PLShortVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLShortVideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PLShortVideoTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Get the TextureView that renders the video.
     */
    public TextureView getTextureView() {
        return mRenderView;
    }

    /**
     * Turn on or off the mirror feature.
     *
     * @param mirror Flag to turn or off the mirror feature.
     */
    public void setMirror(boolean mirror) {
        // Flips this whole view around its own pivot, so the rotated child and its video are
        // mirrored together; false restores a scale of 1.
        setScaleX(mirror ? -1 : 1);
    }

    /**
     * This method is the entry point to set rotation for the rendering surface.
     *
     * @param orientation Degree in degrees, must be of one of {0, 90, 180, 270}.
     * @return false if the orientation is not supported.
     */
    public boolean setDisplayOrientation(int orientation) {
        // Any other angle, including 360 or negative values, is rejected and leaves the state
        // unchanged.
        if (orientation == 0 || orientation == 90 || orientation == 180 || orientation == 270) {
            orientation = orientation % 360;
            // Only a real change redraws and re-measures, which recomputes the child's swapped
            // size, translation and rotation.
            if (mDisplayOrientation != orientation) {
                mDisplayOrientation = orientation;
                invalidate();
                requestLayout();
            }
            return true;
        }
        return false;
    }

    /**
     * Get the display orientation.
     *
     * @return Display orientation in degrees.
     */
    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    /**
     * Set split mode to the widget and specify the preferred split view size.
     *
     * @param mode                 should be one of {@link this#SPLIT_MODE_HORIZONTAL}, {@link this#SPLIT_MODE_VERTICAL} or
     *                             {@link this#SPLIT_MODE_NONE}
     * @param preferredSplitWidth  preferred width of the split view.
     * @param preferredSplitHeight preferred height of the split view.
     */
    public void setSplitMode(int mode, int preferredSplitWidth, int preferredSplitHeight) {
        // Values are only stored; they take effect when the render view is next measured.
        mSplitMode = mode;
        mPreferredSplitWidth = preferredSplitWidth;
        mPreferredSplitHeight = preferredSplitHeight;
    }

    /**
     * Disable split mode.
     */
    public void disableSplitMode() {
        // Restores the initial split state, so the render view's next measure resets its transform
        // to identity.
        mSplitMode = SPLIT_MODE_NONE;
        mPreferredSplitHeight = -1;
        mPreferredSplitWidth = -1;
    }

    @Override
    protected void onAttachedToWindow() {
        // A top-left pivot makes the rotation set in onMeasure turn the child about that corner,
        // which is what the translations there are worked out for.
        mChildView = getChildAt(0);
        if (mChildView != null) {
            mChildView.setPivotX(0);
            mChildView.setPivotY(0);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mChildView == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        int width = right - left;
        int height = bottom - top;
        // For a quarter turn the child gets width and height swapped, because once rotated its
        // width spans this view's height; e.g. a 1080x1920 view lays out a 1920x1080 child.
        switch (mDisplayOrientation) {
            case 90:
                mChildView.layout(0, 0, height, width);
                break;
            case 270:
                mChildView.layout(0, 0, height, width);
                break;
            case 0:
            case 180:
                mChildView.layout(0, 0, width, height);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mChildView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = 0;
        int height = 0;
        // Quarter turns measure the child with the specs swapped, then report its measured height
        // as this view's width and its measured width as this view's height.
        switch (mDisplayOrientation) {
            case 90:
                measureChild(mChildView, heightMeasureSpec, widthMeasureSpec);
                width = mChildView.getMeasuredHeight();
                height = mChildView.getMeasuredWidth();
                break;
            case 270:
                measureChild(mChildView, heightMeasureSpec, widthMeasureSpec);
                width = mChildView.getMeasuredHeight();
                height = mChildView.getMeasuredWidth();
                break;
            case 0:
                measureChild(mChildView, widthMeasureSpec, heightMeasureSpec);
                width = mChildView.getMeasuredWidth();
                height = mChildView.getMeasuredHeight();
                break;
            case 180:
                measureChild(mChildView, widthMeasureSpec, heightMeasureSpec);
                width = mChildView.getMeasuredWidth();
                height = mChildView.getMeasuredHeight();
                break;
            default:
        }
        // Only 0, 90, 180 and 270 can be stored, so one case above has set width and height before
        // this call.
        setMeasuredDimension(width, height);
        // Rotating about the top-left corner moves the child out of bounds, and each translation
        // moves it back. E.g. at 90 a child point (x, y) goes to (y, -x), so a 1920x1080 child
        // spans y from -1920 to 0, and a Y shift of 1920 brings it to 0..1920.
        switch (mDisplayOrientation) {
            case 90:
                mChildView.setTranslationX(0f);
                mChildView.setTranslationY(height);
                break;
            case 270:
                mChildView.setTranslationX(width);
                mChildView.setTranslationY(0f);
                break;
            case 0:
                mChildView.setTranslationX(0f);
                mChildView.setTranslationY(0f);
                break;
            case 180:
                mChildView.setTranslationX(width);
                mChildView.setTranslationY(height);
                break;
        }
        // Positive View rotation is clockwise, so the child turns counter-clockwise by the display
        // orientation; this is reapplied on every measure.
        mChildView.setRotation(-mDisplayOrientation);
    }

    @Override
    protected void initVideoView(Context context) {
        // Assigned before the base call, so getRenderView, which returns this field, is non-null
        // from then on.
        mRenderView = new PLShortTextureRenderView(context);
        super.initVideoView(context);
    }

    @Override
    public void stopPlayback() {
        // While the view still shows the kept texture, it stays for the next video. Otherwise it is
        // released before the base stops playback, and the next available texture is wrapped in a
        // new Surface.
        if (!mRenderView.isAvailable()) {
            releaseSurfaceTexture();
        }
        super.stopPlayback();

    }

    @Override
    protected PLBaseVideoView.IRenderView getRenderView() {
        return mRenderView;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only delegates; in this class the kept texture is released only from stopPlayback.
        super.onDetachedFromWindow();
    }

    /**
     * Frees the kept texture and its Surface and nulls both, so the next available texture is
     * taken and wrapped anew; the null checks make a repeated call do nothing.
     */
    private void releaseSurfaceTexture() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * Renders the video into a TextureView.
     */
    protected class PLShortTextureRenderView extends TextureView implements PLBaseVideoView.IRenderView {
        /**
         * Video size from setVideoSize, passed to ViewMeasurer on each measure; 0 until a size is
         * set.
         */
        private int mVideoWidth = 0;
        private int mVideoHeight = 0;
        private PLBaseVideoView.IRenderView.IRenderCallback mIRenderCallback;

        public PLShortTextureRenderView(Context context) {
            super(context);
            // mTextureListener is initialised before this constructor body runs, so it is non-null
            // here.
            setSurfaceTextureListener(mTextureListener);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            ViewMeasurer.Dimension dimension = ViewMeasurer.measure(getDisplayAspectRatio(), widthMeasureSpec, heightMeasureSpec, mVideoWidth, mVideoHeight,
                    mSplitMode, mPreferredSplitWidth, mPreferredSplitHeight);
            // Any zero dimension only sets the measured size and keeps the previous transform,
            // which also keeps the ratios below from dividing by zero.
            if (dimension.viewWidth == 0 || dimension.viewHeight == 0 || dimension.videoWidth == 0 || dimension.videoHeight == 0) {
                setMeasuredDimension(dimension.viewWidth, dimension.viewHeight);
            } else {
                // Vertical split scales X by (videoWidth/viewWidth)*(viewHeight/videoHeight),
                // undoing the stretch a TextureView applies to fill its bounds. E.g. view
                // 1080x1920, video 1280x720: 1.185*2.667 ≈ 3.16, so X grows 3.16 times and the
                // sides are cropped.
                if (SPLIT_MODE_VERTICAL == mSplitMode) {
                    mScaledX = (float) (dimension.videoWidth) / (float) (dimension.viewWidth)
                            * ((float) (dimension.viewHeight) / (float) (dimension.videoHeight));
                    mScaledY = 1;
                    // If X would not grow, Y is scaled by the reciprocal instead, so the applied
                    // factor is at least about 1 and the excess is cropped rather than shown as
                    // bars.
                    if ((int) (dimension.viewWidth * mScaledX) <= dimension.viewWidth) {
                        mScaledX = 1;
                        mScaledY = (float) (dimension.videoHeight) / (float) (dimension.viewHeight)
                                * ((float) (dimension.viewWidth) / (float) (dimension.videoWidth));
                    }
                } else if (SPLIT_MODE_HORIZONTAL == mSplitMode) {
                    // Horizontal split tries Y first and falls back to X with the reciprocal
                    // factor when Y would not grow.
                    mScaledX = 1;
                    mScaledY = (float) (dimension.videoHeight) / (float) (dimension.viewHeight)
                            * ((float) (dimension.viewWidth) / (float) (dimension.videoWidth));
                    if ((int) (dimension.viewHeight * mScaledY) <= dimension.viewHeight) {
                        mScaledX = (float) (dimension.videoWidth) / (float) (dimension.viewWidth)
                                * ((float) (dimension.viewHeight) / (float) (dimension.videoHeight));
                        mScaledY = 1;
                    }
                } else if (SPLIT_MODE_NONE == mSplitMode) {
                    mScaledX = -1;
                    mScaledY = -1;
                }
                if (mScaledX == -1 && mScaledY == -1) {
                    mTransformMatrix.setScale(1, 1);
                } else {
                    // Scaling about the view centre crops equal amounts from both ends of the
                    // stretched axis.
                    mTransformMatrix.setScale(mScaledX, mScaledY, (float) (dimension.viewWidth) / 2f, (float) (dimension.viewHeight) / 2f);
                }
                // The matrix transforms the drawn frames, not the view bounds, so the measured
                // size below is unaffected.
                setTransform(mTransformMatrix);
                setMeasuredDimension(dimension.viewWidth, dimension.viewHeight);
            }
        }

        @Override
        public void setVideoSize(int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            // The new size reaches the measurer and the transform through the next measure pass.
            requestLayout();
        }

        @Override
        public void setRenderCallback(IRenderCallback renderCallback) {
            mIRenderCallback = renderCallback;
        }

        @Override
        public View getView() {
            return this;
        }

        private SurfaceTextureListener mTextureListener = new SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // A kept texture means this one is a newer one: the kept texture is reattached
                // with TextureView.setSurfaceTexture and the new one released, and the callback is
                // not told again because its Surface has not changed.
                if (mSurfaceTexture != null) {
                    // Keep the existing texture and drop the newly created one
                    mRenderView.setSurfaceTexture(mSurfaceTexture);
                    surface.release();
                    Logger.i(TAG, "onSurfaceTextureAvailable: release avaliable surface Texture");
                } else {
                    // First texture: it is kept, wrapped in a Surface, and that Surface goes to
                    // the callback; with no callback set yet, the Surface is only kept.
                    mSurfaceTexture = surface;
                    mSurface = new Surface(mSurfaceTexture);
                    Logger.i(TAG, "onSurfaceTextureAvailable: new surface");
                    if (mIRenderCallback != null) {
                        Logger.i(TAG, "onSurfaceTextureAvailable: onSurfaceCreated");
                        mIRenderCallback.onSurfaceCreated(mSurface, width, height);
                    }
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // Passes the kept Surface rather than the texture given here.
                if (mIRenderCallback != null) {
                    mIRenderCallback.onSurfaceChanged(mSurface, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false stops TextureView from releasing the texture so it can be
                // reattached later; it is freed only by releaseSurfaceTexture, and no callback is
                // made.
                return false;
            }

            // Per-frame updates need no handling.
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        };
    }
}
