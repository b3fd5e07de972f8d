/*
 * Pairs an image's server metadata (id, name, url, resolution, timestamp) with a Bitmap field for
 * the decoded picture.
 */
package com.talvidor.qhweishi.entity;

import android.graphics.Bitmap;

/**
 * An image of an event or a bridge's profile, and its bitmap once loaded.
 */
public class EventImage {
    private Long id;
    private String name;
    private String url;
    private String resolution;
    private String timestamp;
    /**
     * This is null until setBitmap is called. A decoded bitmap stays in memory as long as this
     * object lives; e.g. 1920 by 1080 pixels at 4 bytes per pixel is 8,294,400 bytes.
     */
    private Bitmap bitmap;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
