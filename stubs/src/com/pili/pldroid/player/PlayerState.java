/*
 * Stand-in for part of the player SDK (PLDroidPlayer), whose native decoder is not rebuilt.
 */
package com.pili.pldroid.player;

public enum PlayerState {
    IDLE, PREPARING, PREPARED, PLAYING, PLAYING_CACHE, BUFFERING, PAUSED, RECONNECTING, COMPLETED, ERROR, DESTROYED
}
