/*
 * Stand-in for the camera SDK's session callback; the camera SDK is not rebuilt.
 */
package com.velrevia.callback;

import com.velrevia.control.HiCamera;

public interface ICameraIOSessionCallback {
    void receiveSessionState(HiCamera camera, int state);

    void receiveIOCtrlData(HiCamera camera, int channel, byte[] data, int type);
}
