/*
 * Stand-in for part of the camera SDK that the bundled push code (com/velrevia/push/HiPushSDK.java)
 * uses. The camera push server commands other machines and is not rebuilt.
 */
package com.velrevia.base;

/** A worker that runs its run() on a thread of its own. */
public abstract class HiThread implements Runnable {

    public void startThread() {
        new Thread(this).start();
    }
}
