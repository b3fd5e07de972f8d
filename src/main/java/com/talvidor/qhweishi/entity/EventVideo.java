/*
 * Holds a clip's id, name, url, poster, time range, type, progress and message, all as strings.
 */
package com.talvidor.qhweishi.entity;

/**
 * A clip of an event; percent is text from "0.0" to "100.0", and at "100.0" the clip is ready.
 */
public class EventVideo {
    /**
     * The id is a String here, unlike the Long ids of Event and EventImage.
     */
    private String id;
    private String name;
    private String url;
    private String poster;
    /**
     * startTime and endTime are kept as received; nothing here parses them.
     */
    private String startTime;
    private String endTime;
    private String type;
    /**
     * percent is text, so test the ready state with "100.0".equals(percent); "100" would not
     * match. To get a number, use Float.parseFloat, e.g. "37.5" gives 37.5.
     */
    private String percent;
    private String msg;

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
