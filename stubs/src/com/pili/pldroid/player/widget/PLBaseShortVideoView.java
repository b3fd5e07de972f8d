/*
 * Stand-in for the player SDK's base view of short videos (PLDroidPlayer), whose decoder is not
 * rebuilt: the base video view's behaviour.
 */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.util.AttributeSet;

public abstract class PLBaseShortVideoView extends PLBaseVideoView {

    public PLBaseShortVideoView(Context context) {
        super(context);
    }

    public PLBaseShortVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLBaseShortVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PLBaseShortVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
