/*
 * Stand-in for part of the player SDK (PLDroidPlayer), whose native decoder is not rebuilt.
 */
package com.pili.pldroid.player;

public interface PLOnVideoFrameListener {
    void onVideoFrameAvailable(byte[] data, int size, int width, int height, int format, long timestamp);
}
