/*
 * Stand-in for part of the player SDK (PLDroidPlayer), whose native decoder is not rebuilt.
 */
package com.pili.pldroid.player;

public interface PLOnErrorListener {
    boolean onError(int errorCode, Object extraData);
}
