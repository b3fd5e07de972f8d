/*
 * Holds one stored clip's fields: start time, bridge, camera uid, completed and downloaded flags,
 * url and local path. VideoCursorWrapper fills these in from a table row.
 */
package com.talvidor.qhweishi.entity;

import java.io.Serializable;

/**
 * A row of the videos table: a history clip of a camera (uid) from a start time, and where it is kept.
 */
public class Video implements Serializable {
    private String time;
    private String bridge;
    private String uid;
    /**
     * Boxed Booleans. VideoCursorWrapper sets both from integer columns, so they are non-null
     * there, but a Video built by hand holds null until they are set.
     */
    private Boolean completed;
    private Boolean downloaded;
    private String url;
    /**
     * url and path are separate strings; nothing here derives one from the other.
     */
    private String path;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getBridge() {
        return bridge;
    }

    public void setBridge(String bridge) {
        this.bridge = bridge;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public Boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
