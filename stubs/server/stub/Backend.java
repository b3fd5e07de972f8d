/*
 * Part of the stand-in backend (see StubServer): the bridges, devices and events of stubs/data.json,
 * and what the app asks of them. Changes are kept in memory.
 */
package stub;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class Backend {

    private static final DateTimeFormatter ASKED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    final List<JSONObject> bridges;
    final List<JSONObject> devices;
    final List<JSONObject> events = new ArrayList<>();

    Backend(JSONObject data) {
        bridges = data.getJSONArray("bridges").toList(JSONObject.class);
        devices = data.getJSONArray("devices").toList(JSONObject.class);
        for (JSONObject seed : data.getJSONArray("events").toList(JSONObject.class)) {
            // Events are kept at a number of hours before the start, so that the default window holds them.
            String time = LocalDateTime.now().minusHours(seed.getInt("hoursAgo")).format(STORED);
            JSONObject bridge = bridge(seed.getLong("bridgeId"));
            JSONObject event = new JSONObject(seed).set("alarmTime", time)
                    .set("bridgeCode", bridge.getStr("code"))
                    .set("dept", bridge.getStr("deptName"))
                    .set("address", bridge.getStr("deptName"))
                    .set("deviceModel", device(seed.getLong("deviceId")).getStr("modelId"));
            event.remove("hoursAgo");
            events.add(event);
        }
    }

    JSONObject bridge(long id) {
        return bridges.stream().filter(b -> b.getLong("id") == id).findFirst().orElse(null);
    }

    JSONObject device(long id) {
        return devices.stream().filter(d -> d.getLong("id") == id).findFirst().orElse(null);
    }

    List<JSONObject> devicesOf(long bridgeId) {
        return devices.stream().filter(d -> d.getLong("bridgeId") == bridgeId).collect(Collectors.toList());
    }

    JSONObject event(long id) {
        return events.stream().filter(e -> e.getLong("id") == id).findFirst().orElse(null);
    }

    static JSONObject ok(Object data) {
        return StubServer.result(200, "操作成功").set("data", data);
    }

    JSONObject count() {
        return ok(new JSONObject().set("bridgeCount", bridges.size()).set("deviceCount", devices.size()));
    }

    private static LocalDateTime time(String text) {
        return LocalDateTime.parse(text.replace('T', ' '), ASKED);
    }

    private List<JSONObject> between(String start, String end) {
        LocalDateTime from = start == null ? LocalDateTime.MIN : time(start);
        LocalDateTime to = end == null ? LocalDateTime.MAX : time(end);
        return events.stream().filter(e -> {
            LocalDateTime at = LocalDateTime.parse(e.getStr("alarmTime"));
            return !at.isBefore(from) && !at.isAfter(to);
        }).collect(Collectors.toList());
    }

    /** The events in the asked window, bridge and status, newest first unless asked otherwise, one page. */
    JSONObject eventList(JSONObject ask) {
        String bridgeCode = ask.getStr("bridgeCode");
        Integer status = ask.getInt("status");
        List<JSONObject> found = between(ask.getStr("alarmTimeStart"), ask.getStr("alarmTimeEnd")).stream()
                .filter(e -> bridgeCode == null || bridgeCode.equals(e.getStr("bridgeCode")))
                .filter(e -> status == null || status.equals(e.getInt("status")))
                .sorted(Comparator.comparing((JSONObject e) -> e.getStr("alarmTime")))
                .collect(Collectors.toList());
        if (!"ascend".equals(ask.getStr("sortOrder"))) {
            java.util.Collections.reverse(found);
        }
        int pageNo = ask.getInt("pageNo", 1);
        int pageSize = ask.getInt("pageSize", 10);
        List<JSONObject> page = found.stream().skip((long) (pageNo - 1) * pageSize).limit(pageSize).collect(Collectors.toList());
        return ok(new JSONObject().set("total", found.size()).set("rows", new JSONArray(page)));
    }

    /** Alarm counts per bridge in the asked window, most first. */
    JSONObject stat(JSONObject ask) {
        Map<Long, Integer> counts = new LinkedHashMap<>();
        for (JSONObject event : between(ask.getStr("startTime"), ask.getStr("endTime"))) {
            counts.merge(event.getLong("bridgeId"), 1, Integer::sum);
        }
        JSONArray rows = new JSONArray();
        counts.entrySet().stream().sorted(Map.Entry.<Long, Integer>comparingByValue().reversed()).forEach(entry -> {
            JSONObject bridge = bridge(entry.getKey());
            rows.add(new JSONObject().set("itemName", bridge.getStr("name")).set("value", entry.getValue())
                    .set("bridgeId", entry.getKey()).set("deptId", bridge.getStr("deptId")).set("order", rows.size() + 1));
        });
        return ok(rows);
    }
}
