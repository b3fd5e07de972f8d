/*
 * Part of the stand-in backend (see StubServer): the bridges, devices and events of stubs/data.json,
 * and what the app asks of them. Changes are kept in memory.
 */
package stub;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

class Backend {

    private static final DateTimeFormatter ASKED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    final List<JSONObject> bridges;
    final List<JSONObject> devices;
    final List<JSONObject> events = new ArrayList<>();
    final List<JSONObject> clips;
    // Progress of the history clips that the clip server makes, by camera uid and start time.
    final Map<String, Integer> history = new LinkedHashMap<>();
    // Whether each device, by its id, takes notifications; a device not yet heard of does.
    final Map<String, Boolean> push = new LinkedHashMap<>();

    Backend(JSONObject data) {
        bridges = data.getJSONArray("bridges").toList(JSONObject.class);
        devices = data.getJSONArray("devices").toList(JSONObject.class);
        clips = data.getJSONArray("clips").toList(JSONObject.class);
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

    /** How many devices are of either model. */
    JSONObject countModels(int model, int other) {
        long total = devices.stream().filter(d -> d.getInt("modelId") == model || d.getInt("modelId") == other).count();
        return ok(new JSONObject().set("total", total));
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

    /** The event, or a body with no data for an unknown id. */
    JSONObject eventById(long id) {
        return ok(event(id));
    }

    /** Keeps a handling: its status and description, and who handled it and when. */
    JSONObject updateEvent(JSONObject ask, JSONObject user) {
        JSONObject event = event(ask.getLong("id"));
        if (event == null) {
            return StubServer.result(500, "事件不存在");
        }
        event.set("status", ask.getInt("status"));
        if (ask.containsKey("description")) {
            event.set("description", ask.getStr("description"));
        }
        if (ask.getInt("status") == 99) {
            event.set("handled", true).set("handledBy", user.getStr("nickName"))
                    .set("handledTime", LocalDateTime.now().format(STORED));
        }
        return StubServer.result(200, "操作成功");
    }

    private static JSONObject image(long id, String name) {
        return new JSONObject().set("id", id).set("name", name).set("url", "/images/" + name + ".png")
                .set("resolution", "160x120").set("timestamp", LocalDateTime.now().format(STORED));
    }

    JSONObject eventImages(long eventId) {
        JSONArray images = new JSONArray();
        JSONObject event = event(eventId);
        for (int i = 1; event != null && i <= event.getInt("imageCount"); i++) {
            images.add(image(eventId * 10 + i, "event-" + eventId + "-" + i));
        }
        return ok(images);
    }

    JSONObject profile(long bridgeId) {
        JSONArray images = new JSONArray();
        JSONObject bridge = bridge(bridgeId);
        for (int i = 1; bridge != null && i <= bridge.getInt("profileImages"); i++) {
            images.add(image(bridgeId * 100 + i, "bridge-" + bridgeId + "-" + i));
        }
        return ok(new JSONObject().set("bridgeId", bridgeId).set("images", images));
    }

    JSONObject bridgeById(long id) {
        return ok(bridge(id));
    }

    JSONObject cameras(long bridgeId) {
        return ok(new JSONArray(devicesOf(bridgeId).stream().filter(d -> d.getInt("modelId") == 73).collect(Collectors.toList())));
    }

    /** The event's clips; each one being made goes on by a fifth each time the list is asked for. */
    JSONObject eventClips(long eventId) {
        JSONObject event = event(eventId);
        JSONArray list = new JSONArray();
        for (JSONObject clip : clips) {
            if (clip.getLong("eventId") != eventId) {
                continue;
            }
            int percent = clip.getInt("percent");
            if (!clip.getBool("failed") && percent < 100) {
                clip.set("percent", Math.min(100, percent + 20));
            }
            LocalDateTime start = LocalDateTime.parse(event.getStr("alarmTime")).plusMinutes(clip.getInt("offsetMinutes"));
            list.add(new JSONObject().set("id", clip.getStr("id")).set("name", clip.getStr("id") + ".mp4")
                    .set("url", "/clips/" + clip.getStr("id") + ".mp4").set("poster", null)
                    .set("startTime", start.format(ASKED)).set("endTime", start.plusMinutes(1).format(ASKED))
                    .set("type", "mp4").set("percent", String.format(Locale.ROOT, "%.1f", (double) percent))
                    .set("msg", clip.getBool("failed") ? "视频生成失败，请点击恢复" : "视频生成中"));
        }
        return ok(list);
    }

    private JSONObject clip(String id) {
        return clips.stream().filter(c -> c.getStr("id").equals(id)).findFirst().orElse(null);
    }

    /** Starts making the clip again. */
    JSONObject refreshClip(String id) {
        JSONObject clip = clip(id);
        if (clip == null) {
            return StubServer.result(500, "视频不存在");
        }
        clip.set("percent", 0);
        return StubServer.result(200, "操作成功");
    }

    /** Takes up a clip whose making failed. */
    JSONObject recoverClip(String id) {
        JSONObject clip = clip(id);
        if (clip == null || !clip.getBool("failed")) {
            return StubServer.result(500, "视频无需恢复");
        }
        clip.set("failed", false).set("percent", 0);
        return StubServer.result(200, "操作成功");
    }

    /** The clip server: each ask for a camera's minute from its start makes a quarter more of it. */
    JSONObject historyClip(String uid, String start) {
        if (uid == null || start == null || devices.stream().noneMatch(d -> uid.equals(d.getStr("code")))) {
            return new JSONObject().set("code", "404").set("data", new JSONObject().set("r", "0"));
        }
        int progress = history.merge(uid + "_" + start, 25, (a, b) -> Math.min(100, a + b));
        JSONObject data = new JSONObject().set("r", String.valueOf(progress));
        if (progress == 100) {
            data.set("mp4", "/clips/" + uid + "_" + start + ".mp4");
        }
        return new JSONObject().set("code", progress == 100 ? "200" : "100").set("data", data);
    }

    /** Every bridge with its devices; the department's name goes with the bridge. */
    JSONObject bridgesWithDevices() {
        JSONArray rows = new JSONArray();
        for (JSONObject bridge : bridges) {
            rows.add(new JSONObject().set("bridge", bridge).set("devices", new JSONArray(devicesOf(bridge.getLong("id")))));
        }
        return ok(rows);
    }

    JSONObject live(long deviceId) {
        JSONObject device = device(deviceId);
        if (device == null || device.getInt("modelId") != 81) {
            return StubServer.result(500, "设备不支持直播");
        }
        return ok(new JSONObject().set("url", "http://localhost:" + StubServer.PORT + "/live/" + device.getStr("code") + ".m3u8"));
    }

    /** A battery's charge, from its rule of the time. */
    JSONObject battery(JSONObject ask) {
        JSONObject device = devices.stream().filter(d -> d.getStr("deviceSeq").equals(ask.getStr("deviceSeq"))).findFirst().orElse(null);
        JSONArray points = new JSONArray();
        JSONArray data = new JSONArray();
        if (device != null && device.getInt("modelId") == 74) {
            point(points, data, ask, device, "SOC", "剩余电量", "%", 60, 30);
        }
        return ok(new JSONObject().set("points", points).set("pointData", data));
    }

    /** A sensor's X, Y and Z angles, from their rules of the time. */
    JSONObject sensorLog(JSONObject ask) {
        JSONObject device = devices.stream().filter(d -> d.getStr("deviceSeq").equals(ask.getStr("deviceSeq"))).findFirst().orElse(null);
        JSONArray points = new JSONArray();
        JSONArray data = new JSONArray();
        if (device != null && (device.getInt("modelId") == 66 || device.getInt("modelId") == 70)) {
            point(points, data, ask, device, "X", "X轴角度", "°", 0, 1.5);
            point(points, data, ask, device, "Y", "Y轴角度", "°", 0.5, 1);
            point(points, data, ask, device, "Z", "Z轴角度", "°", 90, 0.3);
        }
        return ok(new JSONObject().set("points", points).set("pointData", data));
    }

    /**
     * A point's readings: one each hour on the hour in the asked window, the newest count of them,
     * oldest first. A reading is the middle plus the swing on a daily wave, shifted by the device.
     */
    private static void point(JSONArray points, JSONArray data, JSONObject ask, JSONObject device, String name,
                              String display, String unit, double middle, double swing) {
        points.add(new JSONObject().set("name", name).set("display", display).set("pointType", "AI")
                .set("driverId", device.getLong("id")).set("unit", unit).set("format", "0.00")
                .set("enable", true).set("expression", ""));
        LocalDateTime from = time(ask.getStr("startTime"));
        LocalDateTime at = time(ask.getStr("endTime")).withMinute(0).withSecond(0).withNano(0);
        int count = ask.getInt("count", 100);
        List<JSONObject> values = new ArrayList<>();
        while (!at.isBefore(from) && values.size() < count) {
            double wave = Math.sin(2 * Math.PI * (at.getHour() + device.getLong("id") + name.charAt(0)) / 24);
            values.add(0, new JSONObject().set("value", String.format(Locale.ROOT, "%.2f", middle + swing * wave))
                    .set("originTime", at.format(STORED)));
            at = at.minusHours(1);
        }
        Comparator<JSONObject> byValue = Comparator.comparing(v -> Double.parseDouble(v.getStr("value")));
        JSONObject row = new JSONObject().set("pointName", name).set("values", new JSONArray(values));
        if (!values.isEmpty()) {
            row.set("max", values.stream().max(byValue).get()).set("min", values.stream().min(byValue).get());
        }
        data.add(row);
    }
}
