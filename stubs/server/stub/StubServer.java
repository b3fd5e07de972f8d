/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server on the JDK's own
 * HttpServer that does the work behind each URL the app calls, on the data in stubs/data.json,
 * keeping changes in memory. Start: StubServer.main (port 8090, see base.ConfigFile.HOST_URL).
 */
package stub;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.net.URLDecoder;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

public class StubServer {

    public static final int PORT = 8090;
    // The clip server's port; history/HistoryDetailActivity names it as http://video.example.
    public static final int CLIP_PORT = 80;
    private static final String PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBALHlCM9hjpQ8K4SM95nDXI3PrJWSB7g7s+BF7TtSbHLZziTL4BwUNheXr62LFm8KpbGc0GsvjY8sV9m8c67UT+bjHsWCGcMZ/ZKGl6UQ1cCeopIcZodGPzn5z2iBxL2yFyu3vIDA2x6F3olCQfiZbPo2Xj/5YbydgNx+9oARZaIDAgMBAAECgYEAk4lhOiUty7DvYppLC2JkE1TGTLH05w3Uy88Sxh1AxivvdMMFViRJDF4IHET7URKiguCMVij1HWXoYjOSOc/phzCTv3tN/4panu8v7SrFHX0Tzv5JuLyJ9MRN6AAdsxeL7qh7PhGrttgseVZDztcS83lzfVQEz6OmQRPm4Lm25zkCQQDZOmzcKGelKB0Ir60e94AyYgF3kVGi/AvyAzqJdIfgdkrS8hcrFDMbbl1roVHuYSMRo9Ro+z07OSL51WDT2fDVAkEA0aViJKqfubiHcT3hj1DZKADsfzTV5uwdas/M0olFM02krM8EJH1VZk5Yv770Ullz/0GJHKXgVgoddufRW8tzdwJADQNY/h9VhilPA/QyNMay4VHJsLX94/uhY5AZ854Nfb7YYKasCKKfJSeJZSc210buaOIdmWRjmKall73WnRpTOQJAOvZIpAdY5OMBNNgymBwk9xtLaHtzrX66x0+qS4xP6h3sMq4GfDzDyAJA86zBCmgeN6w249fDQG+X2dlZCHgwAQJABocEkM/NkxJnN8EGe7vta/JlkBnfpNwUvZ+sAHj+K6KeGvU7uIM24VdYuiRxTGpWyNlrzfDgm6Tr6adKSGFLCw==";
    // Segments of each digit, in the order top, upper right, lower right, bottom, lower left, upper left, middle.
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private static StubServer sServer;

    private static final String DATA_FILE = "stubs/data.json";

    volatile JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private volatile String lastCaptcha;
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    volatile Backend backend;

    StubServer(String dataFile) {
        data = JSONUtil.parseObj(FileUtil.readUtf8String(dataFile));
        backend = new Backend(data);
    }

    public static void main(String[] args) throws IOException {
        start();
    }

    /** Starts the server once for this JVM; a server already on the port is taken as this one. */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        sServer = new StubServer(DATA_FILE);
        for (int port : new int[]{PORT, CLIP_PORT}) {
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                http.createContext("/", sServer::handle);
                http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
                http.start();
                log("listening on http://localhost:" + port);
            } catch (BindException e) {
                log("port " + port + " is taken; using the server already there");
            }
        }
    }

    /** Makes the named version the newest one that sign-in hands out, as a release would. */
    public static void release(String version) {
        sServer.data.getJSONObject("version").set("name", version).set("apkUrl", "/app/qhweishi-" + version + ".apk");
    }

    /** Takes the data back to what the file holds; the tests start each from there. */
    public static void reset() {
        sServer.data = JSONUtil.parseObj(FileUtil.readUtf8String(DATA_FILE));
        sServer.backend = new Backend(sServer.data);
    }

    static void log(String message) {
        System.out.println("[stub server] " + message);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/images/") || path.startsWith("/clips/") || path.startsWith("/app/")) {
                Files.serve(exchange, path);
            } else if (path.equals("/sdupload4.php")) {
                synchronized (backend) {
                    send(exchange, 200, backend.historyClip(query.get("u"), query.get("t1")).toString());
                }
            } else if (path.equals("/captchaImage")) {
                send(exchange, 200, captcha().toString());
            } else if (path.equals("/login")) {
                send(exchange, 200, login(JSONUtil.parseObj(body)).toString());
            } else if (path.equals("/sms/code")) {
                send(exchange, 200, smsCode(query.get("phone")).toString());
            } else if (path.equals("/sms/login")) {
                Map<String, String> form = params(body);
                send(exchange, 200, smsLogin(form.get("phone"), form.get("code")).toString());
            } else if (!tokens.containsKey(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
                send(exchange, 401, result(401, "认证失败，无法访问系统资源").toString());
            } else {
                JSONObject user = tokens.get(exchange.getRequestHeaders().getFirst("Authorization"));
                if (path.startsWith("/push/")) {
                    // The answer is the bare state, true or false.
                    synchronized (backend) {
                        if (path.equals("/push/switch")) {
                            backend.push.put(query.get("deviceId"), Boolean.parseBoolean(query.get("on")));
                        }
                        send(exchange, 200, String.valueOf(backend.push.getOrDefault(query.get("deviceId"), true)));
                    }
                    return;
                }
                JSONObject answer = route(exchange.getRequestMethod(), path, body, query, user);
                send(exchange, answer == null ? 404 : 200, (answer == null ? result(404, "not found") : answer).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, result(500, String.valueOf(e)).toString());
        } finally {
            exchange.close();
        }
    }

    private JSONObject route(String method, String path, String body, Map<String, String> query, JSONObject user) {
        int cut = path.lastIndexOf('/');
        String base = path.substring(0, cut + 1);
        String id = path.substring(cut + 1);
        synchronized (backend) {
            switch (method + " " + path) {
                case "GET /bridge/count":
                    return backend.count();
                case "POST /event/list":
                    return backend.eventList(JSONUtil.parseObj(body));
                case "POST /event/stat":
                    return backend.stat(JSONUtil.parseObj(body));
                case "PUT /event":
                    return backend.updateEvent(JSONUtil.parseObj(body), user);
                case "GET /device/sensor/count":
                    return backend.countModels(66, 70);
                case "GET /device/camera/count":
                    return backend.countModels(73, 81);
                case "GET /bridge/devices":
                    return backend.bridgesWithDevices();
                case "POST /device/battery":
                    return backend.battery(JSONUtil.parseObj(body));
                case "POST /device/sensor/log":
                    return backend.sensorLog(JSONUtil.parseObj(body));
                default:
                    break;
            }
            if (!method.equals("GET") || id.isEmpty()) {
                return null;
            }
            switch (base) {
                case "/event/":
                    return backend.eventById(Long.parseLong(id));
                case "/event/image/":
                    return backend.eventImages(Long.parseLong(id));
                case "/bridge/profile/":
                    return backend.profile(Long.parseLong(id));
                case "/bridge/":
                    return backend.bridgeById(Long.parseLong(id));
                case "/device/camera/":
                    return backend.cameras(Long.parseLong(id));
                case "/device/live/":
                    return backend.live(Long.parseLong(id));
                case "/video/event/":
                    return backend.eventClips(Long.parseLong(id));
                case "/video/refresh/":
                    return backend.refreshClip(id);
                case "/video/recover/":
                    return backend.recoverClip(id);
                default:
                    return null;
            }
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JSONObject result(int code, String message) {
        return new JSONObject().set("code", code).set("message", message);
    }

    // A new code of four random digits, drawn as segments so that no font is needed.
    JSONObject captcha() throws IOException {
        StringBuilder code = new StringBuilder();
        BufferedImage image = new BufferedImage(40, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2F6FC));
        g.fillRect(0, 0, 40, 16);
        g.setColor(new Color(0x193062));
        for (int d = 0; d < 4; d++) {
            int digit = random.nextInt(10);
            code.append(digit);
            int x = 3 + d * 9;
            int s = SEGMENTS[digit];
            if ((s & 1) != 0) g.fillRect(x, 2, 6, 1);
            if ((s & 2) != 0) g.fillRect(x + 5, 2, 1, 6);
            if ((s & 4) != 0) g.fillRect(x + 5, 7, 1, 6);
            if ((s & 8) != 0) g.fillRect(x, 12, 6, 1);
            if ((s & 16) != 0) g.fillRect(x, 7, 1, 6);
            if ((s & 32) != 0) g.fillRect(x, 2, 1, 6);
            if ((s & 64) != 0) g.fillRect(x, 7, 6, 1);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String uuid = UUID.randomUUID().toString();
        captchas.put(uuid, code.toString());
        lastCaptcha = code.toString();
        log("captcha " + uuid + " code " + code);
        return result(200, "操作成功").set("uuid", uuid)
                .set("img", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
    }

    /** The last captcha code issued, as the log shows it; for the tests, which can't read the picture. */
    public static String lastCaptchaCode() {
        return sServer.lastCaptcha;
    }

    /** The last code sent to a phone, as the log shows it. */
    public static String sentSmsCode(String phone) {
        return sServer.smsCodes.get(phone);
    }

    JSONObject login(JSONObject request) throws Exception {
        // A captcha is good for one try, right or wrong.
        String code = request.getStr("uuid") == null ? null : captchas.remove(request.getStr("uuid"));
        if (code == null) {
            return result(500, "验证码不存在或已过期");
        }
        if (!code.equals(request.getStr("code"))) {
            return result(500, "验证码错误");
        }
        String password = decrypt(request.getStr("password"));
        for (JSONObject user : users()) {
            if (user.getStr("username").equals(request.getStr("username")) && user.getStr("password").equals(password)) {
                return signIn(user);
            }
        }
        return result(-1, "用户不存在/密码错误");
    }

    JSONObject smsCode(String phone) {
        if (findUser("phone", phone) == null) {
            return result(-1, "手机号未注册").set("data", "手机号未注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        log("sms code for " + phone + ": " + code);
        return result(200, "发送成功");
    }

    JSONObject smsLogin(String phone, String code) {
        JSONObject user = findUser("phone", phone);
        if (user == null) {
            return result(-1, "手机号未注册").set("data", "手机号未注册");
        }
        if (code == null || !code.equals(smsCodes.get(phone))) {
            return result(-1, "验证码错误").set("data", "验证码错误");
        }
        smsCodes.remove(phone);
        return signIn(user);
    }

    private JSONObject signIn(JSONObject user) {
        String token = "Bearer " + UUID.randomUUID();
        tokens.put(token, user);
        JSONObject shown = new JSONObject();
        for (String key : new String[]{"username", "nickName", "phone", "email", "deptName"}) {
            shown.set(key, user.getStr(key));
        }
        log("signed in " + user.getStr("username"));
        return result(200, "操作成功").set("token", token).set("user", shown).set("version", data.getJSONObject("version"));
    }

    private Iterable<JSONObject> users() {
        return data.getJSONArray("users").toList(JSONObject.class);
    }

    JSONObject findUser(String key, String value) {
        for (JSONObject user : users()) {
            if (user.getStr(key).equals(value)) {
                return user;
            }
        }
        return null;
    }

    private static String decrypt(String secret) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getDecoder().decode(secret)), StandardCharsets.UTF_8);
    }
}
