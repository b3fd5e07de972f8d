/*
 * Holds constant version strings and a numeric components version for the player.
 */
package com.pili.pldroid.player.common;

public class Config {
    public static final String VERSION = "2.4.1";
    public static final String COMPONENTS_VERSION = "QPlayer-v1.1.0.91";
    public static final int COMPONENTS_VERSION_NUM = 0x0101005B;

}
