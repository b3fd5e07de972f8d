/*
 * Inflates the base_title layout into this view and keeps its text view, which setTitle then
 * writes to.
 */
package com.talvidor.qhweishi.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvidor.qhweishi.R;

/**
 * The title bar at the top of a screen.
 */
public class BaseTitle extends LinearLayout {

    private final TextView mTitleText;

    public BaseTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the inflated views as children, which is what lets
        // findViewById on the next line find the title text.
        LayoutInflater.from(context).inflate(R.layout.base_title, this);
        mTitleText = findViewById(R.id.base_title_text);
    }

    public void setTitle(String title) {
        mTitleText.setText(title);
    }
}
