/*
 * Holds a bridge's record as plain fields with getters and setters, and its devices as a list.
 * Because it implements Serializable, a Bridge can be written out whole together with its devices,
 * e.g. into a Bundle.
 */
package com.talvidor.qhweishi.entity;

import java.util.List;
import java.io.Serializable;

/**
 * A bridge under watch, with its devices.
 */
public class Bridge implements Serializable {
    /**
     * Boxed types such as this Long, status and defence stay null when no value was given, so
     * unboxing them into a primitive throws NullPointerException.
     */
    private Long id;
    private String createTime;
    private String updateTime;
    private String createBy;
    private String updateBy;
    private String name;
    private String code;
    private Integer status;
    /**
     * Sizes and coordinates are kept as strings and never parsed here. Code that needs numbers
     * must parse them, e.g. Double.parseDouble("12.5"), and handle the NumberFormatException that
     * bad text throws.
     */
    private String height;
    private String width;
    private String length;
    private String longitude;
    private String latitude;
    private String altitude;
    private String railway;
    private String highway;
    private String mileage;
    private String existXgj;
    private String xgjCount;
    /**
     * defence has three states: true, false, and null when unset. Test it with
     * Boolean.TRUE.equals(defence) rather than unboxing it.
     */
    private Boolean defence;
    private String structure;
    private String province;
    private String city;
    private String district;
    private String address;
    private String description;
    private String deptName;
    /**
     * The list is serialized along with the bridge, so its implementation and each element must be
     * Serializable; Device is. No serialVersionUID is declared, so Java derives one from the
     * class's fields, and adding or removing a field makes earlier serialized copies unreadable.
     */
    private List<Device> devices;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public void setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getRailway() {
        return railway;
    }

    public void setRailway(String railway) {
        this.railway = railway;
    }

    public String getHighway() {
        return highway;
    }

    public void setHighway(String highway) {
        this.highway = highway;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public void setExistXgj(String existXgj) {
        this.existXgj = existXgj;
    }

    public void setXgjCount(String xgjCount) {
        this.xgjCount = xgjCount;
    }

    public Boolean getDefence() {
        return defence;
    }

    public void setDefence(Boolean defence) {
        this.defence = defence;
    }

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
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

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes devices changes this
     * bridge's list.
     */
    public List<Device> getDevices() {
        return devices;
    }

    /**
     * Stores the given list by reference, without copying it, so later changes to that list show
     * through getDevices.
     */
    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }
}
