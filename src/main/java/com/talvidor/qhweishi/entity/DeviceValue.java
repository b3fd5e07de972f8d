/*
 * Holds one reading as text: its value, the time it was taken, and the name and unit to show with
 * it.
 */
package com.talvidor.qhweishi.entity;

/**
 * One reading of a device's point.
 */
public class DeviceValue {
    /**
     * The value is kept as a string, so charts must parse it. For example, Float.parseFloat("3.5")
     * gives 3.5, and bad text throws NumberFormatException.
     */
    private String value;
    private String originTime;
    private String displayName;
    private String unit;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOriginTime() {
        return originTime;
    }

    public void setOriginTime(String originTime) {
        this.originTime = originTime;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
