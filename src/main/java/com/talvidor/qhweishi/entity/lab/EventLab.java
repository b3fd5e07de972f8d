/*
 * Turns an event-list response into Event objects, one per element of data.rows, in the server's
 * order. Unlike the bridge and device labs it keeps nothing, so each call parses afresh and
 * returns a new list.
 */
package com.talvidor.qhweishi.entity.lab;

import android.content.Context;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.entity.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the events of an event-list response (data.rows).
 */
public class EventLab {

    public static List<Event> getEventList(Context context, String response) {
        List<Event> events = new ArrayList<>();
        // Rows are read from inside the data object, so this response is shaped as data.rows
        // rather than the flat data array of the bridges-and-devices response.
        JSONArray rows = JSONUtil.parseObj(response).getJSONObject("data").getJSONArray("rows");
        for (int i = 0; i < rows.size(); i++) {
            JSONObject body = rows.getJSONObject(i);
            Event event = new Event();
            event.setId(body.getLong("id"));
            event.setCode(body.getStr("code"));
            event.setAlarmTime(body.getStr("alarmTime"));
            event.setAlarmType(body.getStr("alarmType"));
            event.setBridgeId(body.getLong("bridgeId"));
            event.setBridgeCode(body.getStr("bridgeCode"));
            event.setDeviceId(body.getLong("deviceId"));
            event.setDeviceModel(body.getStr("deviceModel"));
            event.setIgnored(body.getBool("ignored"));
            event.setHandled(body.getBool("handled"));
            event.setHandledBy(body.getStr("handledBy"));
            event.setHandledTime(body.getStr("handledTime"));
            event.setStatus(body.getInt("status"));
            event.setAlarmLocation(body.getStr("alarmLocation"));
            event.setVehicleInfo(body.getStr("vehicleInfo"));
            event.setAddress(body.getStr("address"));
            event.setDescription(body.getStr("description"));
            // The department arrives under the key dept, not deptName as in the bridge and user
            // responses.
            event.setDeptName(body.getStr("dept"));
            events.add(event);
        }
        return events;
    }
}
