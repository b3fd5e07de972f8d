/*
 * Draws a pale ring and, over it, a brighter arc whose sweep follows mProgress, with mLabel
 * centred inside. setProgress stores both values and asks for a redraw, and onDraw reads them.
 */
package com.talvidor.qhweishi.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled to a percentage, with a label in its middle.
 */
public class CircularProgressView extends View {

    private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mProgress;
    private String mLabel = "";

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke width is 4 dp turned into pixels, e.g. 8 px at density 2.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        mBackPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setStrokeWidth(stroke);
        mBackPaint.setColor(Color.parseColor("#DDE6F5"));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setColor(Color.parseColor("#32A7FF"));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Text size uses scaledDensity, so it follows the user's font-size setting as well as the
        // screen density.
        mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** The ring's share, from 0 to 100, and the label shown inside it. */
    public void setProgress(int progress, String label) {
        mProgress = progress;
        mLabel = label;
        // The label doubles as the content description, so screen readers speak the same text that
        // is drawn.
        setContentDescription(label);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rect is inset by the stroke width because the stroke is centred on the rect's edge;
        // without the inset, half of it would be cut off at the view's border.
        float inset = mBackPaint.getStrokeWidth();
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mRect, 0, 360, false, mBackPaint);
        // The arc starts at -90 degrees, the top, and sweeps clockwise. Progress 25 gives 90
        // degrees, a quarter ring, and the float factor keeps 33 from being truncated, giving
        // 118.8.
        canvas.drawArc(mRect, -90, 360f * mProgress / 100, false, mProgressPaint);
        canvas.drawText(mLabel, getWidth() / 2f, getHeight() / 2f + mTextPaint.getTextSize() / 3, mTextPaint);
    }
}
