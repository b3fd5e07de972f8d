/*
 * Stand-in for part of the player SDK (PLDroidPlayer), whose native decoder is not rebuilt.
 */
package com.pili.pldroid.player;

public interface PLOnAudioFrameListener {
    void onAudioFrameAvailable(byte[] data, int size, int sampleRate, int channels, int dataWidth, long timestamp);
}
