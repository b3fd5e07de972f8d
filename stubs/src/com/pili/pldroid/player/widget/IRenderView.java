/*
 * Stand-in for the player SDK's render view interface (PLDroidPlayer); the player SDK is not rebuilt.
 */
package com.pili.pldroid.player.widget;

import android.view.Surface;
import android.view.View;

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
