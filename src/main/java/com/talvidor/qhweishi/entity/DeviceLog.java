/*
 * Describes one point of a device by its name, display text, unit and settings. It also carries
 * the point's readings and separate maxValue and minValue readings, all as DeviceValue objects.
 */
package com.talvidor.qhweishi.entity;

import java.util.List;

/**
 * A measured point of a device (a battery's charge, a sensor's angle) and its readings, oldest first.
 */
public class DeviceLog {
    private String name;
    private String display;
    private String pointType;
    private Long driverId;
    /**
     * The unit is kept here while each reading carries its own unit as well; nothing here keeps
     * the two equal.
     */
    private String unit;
    private String format;
    /**
     * enable is a Boolean, so null is possible besides true and false.
     */
    private Boolean enable;
    private String expression;
    /**
     * getSensorValues returns this list itself, not a copy, or null when no list was set, so check
     * for null before reading its size.
     */
    private List<DeviceValue> sensorValues;
    private DeviceValue maxValue;
    private DeviceValue minValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setPointType(String pointType) {
        this.pointType = pointType;
    }

    public void setDriverId(Long driverId) {
        this.driverId = driverId;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public List<DeviceValue> getSensorValues() {
        return sensorValues;
    }

    public void setSensorValues(List<DeviceValue> sensorValues) {
        this.sensorValues = sensorValues;
    }

    public void setMaxValue(DeviceValue maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(DeviceValue minValue) {
        this.minValue = minValue;
    }
}
