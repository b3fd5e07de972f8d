/*
 * Parses the data array of a bridges-and-devices response into Bridge objects and keeps the last
 * parsed list in a static field. A later call with a null response returns that kept list instead
 * of parsing, so screens that never got the response can still reach the bridges. Any non-null
 * response replaces the kept list.
 */
package com.talvidor.qhweishi.entity.lab;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.entity.Bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * The bridges of a bridges-and-devices response (data[].bridge), in the server's order.
 */
public class BridgeLab {

    /**
     * Starts empty, so a null-response call before any parse returns an empty list. Callers share
     * this instance rather than a copy.
     */
    private static List<Bridge> sBridges = new ArrayList<>();

    /** Reads the bridges of the response and keeps them; a null response gives the kept ones. */
    public static List<Bridge> getBridgeList(String response) {
        if (response == null) {
            return sBridges;
        }
        List<Bridge> bridges = new ArrayList<>();
        // A response with no data array ends the loop at once, so the kept list is replaced by an
        // empty one.
        JSONArray array = JSONUtil.parseObj(response).getJSONArray("data");
        for (int i = 0; array != null && i < array.size(); i++) {
            // Each data element holds its bridge under the bridge key, while DeviceLab reads the
            // devices beside it. The two lists line up by index.
            JSONObject object = array.getJSONObject(i).getJSONObject("bridge");
            Bridge bridge = new Bridge();
            bridge.setId(object.getLong("id"));
            bridge.setCreateTime(object.getStr("createTime"));
            bridge.setUpdateTime(object.getStr("updateTime"));
            bridge.setCreateBy(object.getStr("createBy"));
            bridge.setUpdateBy(object.getStr("updateBy"));
            bridge.setName(object.getStr("name"));
            bridge.setCode(object.getStr("code"));
            bridge.setStatus(object.getInt("status"));
            bridge.setHeight(object.getStr("height"));
            bridge.setWidth(object.getStr("width"));
            bridge.setLength(object.getStr("length"));
            bridge.setLongitude(object.getStr("longitude"));
            bridge.setLatitude(object.getStr("latitude"));
            bridge.setAltitude(object.getStr("altitude"));
            bridge.setRailway(object.getStr("railway"));
            bridge.setHighway(object.getStr("highway"));
            bridge.setMileage(object.getStr("mileage"));
            bridge.setExistXgj(object.getStr("xgjCount"));
            bridge.setXgjCount(object.getStr("xgjCount"));
            bridge.setDefence(object.getBool("defence"));
            bridge.setStructure(object.getStr("structure"));
            bridge.setProvince(object.getStr("province"));
            bridge.setCity(object.getStr("city"));
            bridge.setDistrict(object.getStr("district"));
            bridge.setAddress(object.getStr("address"));
            bridge.setDescription(object.getStr("description"));
            bridge.setDeptName(object.getStr("deptName"));
            bridges.add(bridge);
        }
        // The kept list is swapped only after the whole list is built, so a parse that throws
        // midway leaves the previous list in place.
        sBridges = bridges;
        return bridges;
    }
}
