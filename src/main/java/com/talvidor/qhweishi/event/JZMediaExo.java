package com.talvidor.qhweishi.event;

import cn.jzvd.JZMediaSystem;
import cn.jzvd.Jzvd;

/**
 * The media engine of the event clips' players. ExoPlayer isn't in this build, so it plays through
 * Jzvd's own engine on the system MediaPlayer.
 */
public class JZMediaExo extends JZMediaSystem {

    public JZMediaExo(Jzvd jzvd) {
        super(jzvd);
    }
}
