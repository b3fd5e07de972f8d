/*
 * Holds one device's record: its model id, which decides the page DeviceActivity shows, its
 * identity and placement fields, and its measured points as DeviceLog objects.
 */
package com.talvidor.qhweishi.entity;

import java.util.List;
import java.io.Serializable;

/**
 * A device on a bridge: model 66 or 70 a sensor, 73 or 81 a camera, 74 a battery.
 */
public class Device implements Serializable {
    private Long id;
    /**
     * A boxed Integer: switching on it, as DeviceActivity does, throws NullPointerException when
     * it is null.
     */
    private Integer modelId;
    private String name;
    private String code;
    private String deviceSeq;
    /**
     * This is an Integer while Bridge.getId is a Long, so Integer.valueOf(5).equals(5L) is false.
     * Convert first, e.g. with longValue(), before comparing.
     */
    private Integer bridgeId;
    private Integer status;
    private String position;
    private String location;
    private String modelName;
    private String modelCode;
    /**
     * There is no setter for this list, so getDeviceLogLists returns null until something assigns
     * the field.
     */
    private List<DeviceLog> deviceLogLists;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getModelId() {
        return modelId;
    }

    public void setModelId(Integer modelId) {
        this.modelId = modelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The code is what DeviceActivity passes to FullScreenFragment for a model 73 device.
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDeviceSeq() {
        return deviceSeq;
    }

    public void setDeviceSeq(String deviceSeq) {
        this.deviceSeq = deviceSeq;
    }

    public Integer getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(Integer bridgeId) {
        this.bridgeId = bridgeId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public List<DeviceLog> getDeviceLogLists() {
        return deviceLogLists;
    }
}
