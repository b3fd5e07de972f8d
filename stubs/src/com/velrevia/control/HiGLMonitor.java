/*
 * Stand-in for the camera SDK's video view, a renderer that is not rebuilt: a plain dark view that
 * says whether a camera shows its picture in it.
 */
package com.velrevia.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class HiGLMonitor extends View {

    public HiGLMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    void show(String uid) {
        setContentDescription(uid == null ? null : "live " + uid);
    }
}
