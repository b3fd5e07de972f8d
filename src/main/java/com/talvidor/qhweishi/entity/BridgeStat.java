/*
 * Carries one statistic row: a named item with its integer value, tied to a bridge and a
 * department, plus an order value.
 */
package com.talvidor.qhweishi.entity;

/**
 * A bridge's alarm count in a time range.
 */
public class BridgeStat {
    private String itemName;
    private Integer value;
    /**
     * Both this field and Bridge.getId are Long, so match them with equals. The == operator
     * compares references and fails for equal values outside -128 to 127, e.g. 1000.
     */
    private Long bridgeId;
    private String deptId;
    private Integer order;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Long getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(Long bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }
}
