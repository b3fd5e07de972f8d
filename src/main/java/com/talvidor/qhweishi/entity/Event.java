/*
 * Holds one alarm event: when it happened and what kind it was, the bridge and device it came
 * from, who handled it and when, and where it happened. Every field has a plain getter and setter,
 * with no checks on the values.
 */
package com.talvidor.qhweishi.entity;

/**
 * An alarm event of a bridge; status 0 unchecked, 1 checked, 99 done, 10 false alarm.
 */
public class Event {
    private Long id;
    private String code;
    /**
     * Times are kept as strings exactly as received; nothing here parses or orders them.
     */
    private String alarmTime;
    private String alarmType;
    /**
     * A Long, like Bridge.getId, so link the two with equals rather than ==, which fails for equal
     * ids above 127.
     */
    private Long bridgeId;
    private String bridgeCode;
    private Long deviceId;
    private String deviceModel;
    /**
     * ignored and handled are Booleans kept apart from status. Nothing here keeps them in step
     * with it, and either one can be null.
     */
    private Boolean ignored;
    private Boolean handled;
    /**
     * handledBy and handledTime are set separately from handled, so a record may carry one without
     * the others.
     */
    private String handledBy;
    private String handledTime;
    /**
     * Boxed, so null when absent. Compare it with a code via equals, e.g.
     * Integer.valueOf(99).equals(status), rather than unboxing.
     */
    private Integer status;
    private String alarmLocation;
    private String vehicleInfo;
    private String address;
    private String description;
    private String deptName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public Long getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(Long bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getBridgeCode() {
        return bridgeCode;
    }

    public void setBridgeCode(String bridgeCode) {
        this.bridgeCode = bridgeCode;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public Boolean getIgnored() {
        return ignored;
    }

    public void setIgnored(Boolean ignored) {
        this.ignored = ignored;
    }

    public Boolean getHandled() {
        return handled;
    }

    public void setHandled(Boolean handled) {
        this.handled = handled;
    }

    public String getHandledBy() {
        return handledBy;
    }

    public void setHandledBy(String handledBy) {
        this.handledBy = handledBy;
    }

    public String getHandledTime() {
        return handledTime;
    }

    public void setHandledTime(String handledTime) {
        this.handledTime = handledTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getAlarmLocation() {
        return alarmLocation;
    }

    public void setAlarmLocation(String alarmLocation) {
        this.alarmLocation = alarmLocation;
    }

    public String getVehicleInfo() {
        return vehicleInfo;
    }

    public void setVehicleInfo(String vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * deptName, like address and description, is display text with no format applied here.
     */
    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }
}
