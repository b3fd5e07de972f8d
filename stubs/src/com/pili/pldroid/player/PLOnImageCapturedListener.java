/*
 * Stand-in for part of the player SDK (PLDroidPlayer), whose native decoder is not rebuilt.
 */
package com.pili.pldroid.player;

public interface PLOnImageCapturedListener {
    void onImageCaptured(byte[] data);
}
