package com.talvidor.qhweishi.entity.lab;

import com.talvidor.qhweishi.entity.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * The video files of the history screen that is open; it is cleared when that screen stops.
 */
public class VideoFileLab {

    private static final List<Video> sVideoFiles = new ArrayList<>();

    public static void clearVideoFiles() {
        sVideoFiles.clear();
    }
}
