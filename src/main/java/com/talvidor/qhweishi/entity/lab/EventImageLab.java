package com.talvidor.qhweishi.entity.lab;

import com.talvidor.qhweishi.entity.EventImage;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of the event on screen, one list shared by the event screen and the image viewer.
 */
public class EventImageLab {

    private static final List<EventImage> sEventImages = new ArrayList<>();

    public static List<EventImage> getEventImages() {
        return sEventImages;
    }

    public static void clearEventImages() {
        sEventImages.clear();
    }
}
