/*
 * Stand-in for part of the player SDK (PLDroidPlayer), whose native decoder is not rebuilt.
 */
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

/** The player's options by key. */
public class AVOptions {
    /**
     * No code in this stub writes to the map, so each getter gives its default, 0 or null; the
     * SDK's AVOptions also has setters such as setInteger that fill it.
     */
    private final Map<String, Object> mOptions = new HashMap<>();

    public boolean containsKey(String key) {
        return mOptions.containsKey(key);
    }

    public int getInteger(String key) {
        return getInteger(key, 0);
    }

    public int getInteger(String key, int defaultValue) {
        Object value = mOptions.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public String getString(String key) {
        Object value = mOptions.get(key);
        return value instanceof String ? (String) value : null;
    }

    public String[] getStringArray(String key) {
        return (String[]) mOptions.get(key);
    }

    public byte[] getByteArray(String key) {
        return (byte[]) mOptions.get(key);
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, String> getHashMap(String key) {
        return (HashMap<String, String>) mOptions.get(key);
    }
}
