/*
 * Stand-in for the camera SDK's camera, a device that can't be had: connecting reports "connecting"
 * (1) and then "online" (4), later and on its own thread, as a real session does; a camera with no
 * uid reports a uid error (-8). Disconnecting reports "offline" (0).
 */
package com.velrevia.control;

import android.content.Context;

import com.velrevia.callback.ICameraIOSessionCallback;

public class HiCamera {

    public static final int CONNECTING = 1;
    public static final int LOGIN = 4;
    public static final int DISCONNECTED = 0;
    public static final int WRONG_UID = -8;
    private static final long STEP_MILLIS = 200;

    private final String mUid;
    private volatile int mState = DISCONNECTED;
    private volatile ICameraIOSessionCallback mCallback;
    private HiGLMonitor mMonitor;

    public HiCamera(Context context, String uid, String username, String password) {
        mUid = uid;
    }

    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(STEP_MILLIS);
                    if (mUid == null || mUid.isEmpty()) {
                        report(WRONG_UID);
                        return;
                    }
                    report(CONNECTING);
                    Thread.sleep(STEP_MILLIS);
                    report(LOGIN);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
    }

    public void disconnect(int how) {
        stopLiveShow();
        report(DISCONNECTED);
    }

    private void report(int state) {
        mState = state;
        ICameraIOSessionCallback callback = mCallback;
        if (callback != null) {
            callback.receiveSessionState(this, state);
        }
    }

    public int getConnectState() {
        return mState;
    }

    public void registerIOSessionListener(ICameraIOSessionCallback callback) {
        mCallback = callback;
    }

    public void unregisterIOSessionListener() {
        mCallback = null;
    }

    /** Shows the picture in the view once the camera is online. */
    public void startLiveShow(int quality, HiGLMonitor monitor) {
        mMonitor = monitor;
        final HiGLMonitor shown = monitor;
        if (mState == LOGIN) {
            monitor.post(new Runnable() {
                @Override
                public void run() {
                    shown.show(mUid);
                }
            });
        }
    }

    public void stopLiveShow() {
        final HiGLMonitor shown = mMonitor;
        mMonitor = null;
        if (shown != null) {
            shown.post(new Runnable() {
                @Override
                public void run() {
                    shown.show(null);
                }
            });
        }
    }
}
