package com.talvidor.qhweishi.event;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SearchView;

/**
 * The search box of the bridge list, open from the start.
 */
public class MySearchView extends SearchView {

    public MySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIconifiedByDefault(false);
    }
}
