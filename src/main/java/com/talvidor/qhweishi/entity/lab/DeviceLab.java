package com.talvidor.qhweishi.entity.lab;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.entity.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices of a bridges-and-devices response (data[].devices): one list per bridge, in
 * BridgeLab's order.
 */
public class DeviceLab {

    private static List<List<Device>> sDeviceLists = new ArrayList<>();

    /** Reads the lists and keeps them, so that a screen may reorder them for the ones it opens. */
    public static List<List<Device>> setDeviceList(String response) {
        sDeviceLists = getDeviceList(response);
        return sDeviceLists;
    }

    /** Reads the lists of the response; a null response gives the kept ones. */
    public static List<List<Device>> getDeviceList(String response) {
        if (response == null) {
            return sDeviceLists;
        }
        List<List<Device>> lists = new ArrayList<>();
        JSONArray array = JSONUtil.parseObj(response).getJSONArray("data");
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONArray deviceArray = array.getJSONObject(i).getJSONArray("devices");
            List<Device> devices = new ArrayList<>();
            for (int j = 0; deviceArray != null && j < deviceArray.size(); j++) {
                JSONObject object = deviceArray.getJSONObject(j);
                Device device = new Device();
                device.setId(object.getLong("id"));
                device.setModelId(object.getInt("modelId"));
                device.setName(object.getStr("name"));
                device.setCode(object.getStr("code"));
                device.setDeviceSeq(object.getStr("deviceSeq"));
                device.setBridgeId(object.getInt("bridgeId"));
                device.setStatus(object.getInt("status"));
                device.setPosition(object.getStr("position"));
                device.setLocation(object.getStr("location"));
                device.setModelName(object.getStr("modelName"));
                device.setModelCode(object.getStr("modelCode"));
                devices.add(device);
            }
            lists.add(devices);
        }
        return lists;
    }
}
