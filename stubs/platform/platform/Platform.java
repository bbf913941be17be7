/*
 * Stand-in for the vendor's platform, used by the tests only (the real one can't be reached here).
 * From the data in platform/data.json beside this class it serves:
 * - HTTP on 127.0.0.1 ports 80 and 8888 (any host name, one handler): the invite lookup
 *   (/v1/Invite), login (/v1/validate), vehicle groups (/v1/VehGroup), vehicle pages (/v1/Vehicle),
 *   track history pages (/v1/GetHistory), the update check (/), the invite's splash and login
 *   images, and the update's apk;
 * - the binary TCP protocol on 127.0.0.1:4509, packages laid out as MakePackage builds them:
 *   real-time positions of a user's vehicles (type 2), one vehicle's details (type 3); heartbeats
 *   (type 0) get no reply, and a connection stays open until the client closes it;
 * - SMTP on 127.0.0.1:25 (GreenMail, any credentials), whose messages tests read through mail().
 * Addresses in replies use the host names of the tests' hosts file (stubs/hosts). Track times are
 * laid relative to the day the tests run on; every answer is computed from the data and the request.
 */
package platform;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Platform {
    private static final Charset GBK = Charset.forName("GBK");
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /** Where the app fetches the invite's images and the apk from. */
    private static final String VENDOR = "http://app.vendor.example/";
    private static final String[] COMPASS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

    private static GreenMail mail;
    private static Thread mailKeeper;
    private static JSONObject data;
    /** Track points of each vehicle id, in time order, as GetHistory answers them. */
    private static final Map<String, List<JSONObject>> tracks = new HashMap<>();

    private Platform() {
    }

    /**
     * Starts the HTTP and TCP servers once per JVM, and the SMTP server; later calls return at once.
     * Robolectric loads this class anew in its sandbox, apart from plain JUnit tests' copy, so what
     * must be one per JVM is found through named threads: the servers start with whichever copy
     * comes first, and the SMTP server moves to the copy that calls start(), so that its mail() is
     * an instance of that copy's GreenMail class.
     */
    public static void start() {
        synchronized ("platform.Platform.start") { // a string literal is one object in the whole JVM
            if (mailKeeper != null && mailKeeper.isAlive()) {
                return;
            }
            try {
                if (data == null) {
                    data = new JSONObject(new String(resource("data.json"), StandardCharsets.UTF_8));
                    buildTracks();
                }
                if (thread("platform-tcp") == null) {
                    startServers();
                }
                Thread other = thread("platform-smtp"); // another copy's SMTP server: it stops when interrupted
                if (other != null) {
                    other.interrupt();
                    other.join(10000);
                }
                GreenMail mine = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"))
                        .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
                mine.start();
                mail = mine;
                mailKeeper = daemon("platform-smtp", () -> {
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException e) {
                        mine.stop();
                    }
                });
            } catch (Exception e) {
                throw new IllegalStateException("the platform stand-in could not start", e);
            }
        }
    }

    /** The SMTP server that receives the app's mails (after start()). */
    public static GreenMail mail() {
        return mail;
    }

    private static void startServers() throws IOException {
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform");
            t.setDaemon(true);
            return t;
        });
        for (int port : new int[] {80, 8888}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            server.createContext("/", Platform::http);
            server.setExecutor(pool);
            server.start();
        }
        ServerSocket center = new ServerSocket(4509, 50, InetAddress.getByName("127.0.0.1"));
        daemon("platform-tcp", () -> {
            try {
                while (true) {
                    Socket client = center.accept();
                    pool.execute(() -> serveTcp(client));
                }
            } catch (IOException e) {
                // closed
            }
        });
    }

    private static Thread daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static Thread thread(String name) {
        return threads(name).findFirst().orElse(null);
    }

    /** The live threads of this name, in the whole JVM. */
    private static Stream<Thread> threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name) && t.isAlive());
    }

    // ---------------------------------------------------------------- data

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = Platform.class.getResourceAsStream(name)) {
            if (in != null) {
                return in.readAllBytes();
            }
        }
        Path file = Paths.get("stubs", "platform", "platform", name); // from the project root
        return Files.exists(file) ? Files.readAllBytes(file) : null;
    }

    /** Lays the tracks on real dates; early in the day, today's points are squeezed into 00:00..now. */
    private static void buildTracks() throws JSONException {
        LocalDateTime now = LocalDateTime.now();
        long nowSec = now.toLocalTime().toSecondOfDay();
        for (JSONObject v : list(data.getJSONArray("vehicles"))) {
            JSONArray raw = v.optJSONArray("track");
            List<JSONArray> points = new ArrayList<>();
            long latestToday = 0;
            for (int i = 0; raw != null && i < raw.length(); i++) {
                JSONArray p = new JSONArray(raw.getJSONArray(i).toString());
                points.add(p.put(1, LocalTime.parse(p.getString(1)).toSecondOfDay()));
                latestToday = Math.max(latestToday, p.getInt(0) == 0 ? p.getLong(1) : 0);
            }
            if (points.isEmpty()) {
                continue;
            }
            for (JSONArray p : points) {
                long sec = p.getInt(0) == 0 && latestToday > nowSec ? p.getLong(1) * nowSec / latestToday : p.getLong(1);
                p.put(1, SECONDS.format(now.toLocalDate().plusDays(p.getInt(0)).atStartOfDay().plusSeconds(sec)));
            }
            points.sort(Comparator.comparing(p -> p.optString(1)));
            double[] km = new double[points.size()];
            for (int i = 1; i < km.length; i++) {
                km[i] = km[i - 1] + distanceKm(points.get(i - 1), points.get(i));
            }
            double base = v.getInt("mileage") - km[km.length - 1]; // the last point has the current mileage
            List<JSONObject> track = new ArrayList<>();
            for (int i = 0; i < km.length; i++) {
                JSONArray p = points.get(i);
                int speed = p.getInt(4);
                int angle = i == 0 ? bearing(p, points.get(Math.min(1, km.length - 1))) : bearing(points.get(i - 1), p);
                track.add(new JSONObject().put("Id", v.getString("id")).put("Time", p.getString(1))
                        .put("Latitude", p.getDouble(2)).put("Longitude", p.getDouble(3)).put("Velocity", speed)
                        .put("RunMile", (int) Math.round(base + km[i])).put("Angle", angle)
                        .put("Component", (speed > 0 ? "ACC开" : "ACC关") + (p.optBoolean(5, true) ? " 定位 " : " 未定位 ")
                                + (speed > 0 ? "行驶" : "停车")));
            }
            tracks.put(v.getString("id"), track);
        }
    }

    private static double distanceKm(JSONArray a, JSONArray b) throws JSONException {
        double lat1 = Math.toRadians(a.getDouble(2)), lat2 = Math.toRadians(b.getDouble(2));
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.getDouble(3) - a.getDouble(3));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static int bearing(JSONArray a, JSONArray b) throws JSONException {
        double lat1 = Math.toRadians(a.getDouble(2)), lat2 = Math.toRadians(b.getDouble(2));
        double dLon = Math.toRadians(b.getDouble(3) - a.getDouble(3));
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    private static List<JSONObject> list(JSONArray array) {
        return IntStream.range(0, array.length()).mapToObj(array::optJSONObject).collect(Collectors.toList());
    }

    /** The first record of data[table] whose key has this value, or null. */
    private static JSONObject find(String table, String key, String value) throws JSONException {
        return list(data.getJSONArray(table)).stream().filter(r -> r.optString(key).equals(value)).findFirst().orElse(null);
    }

    /** The vehicles in the groups of the user with this Uid, in data order. */
    private static List<JSONObject> vehiclesOf(String uid) throws JSONException {
        List<JSONObject> groups = list(data.getJSONArray("groups"));
        return list(data.getJSONArray("vehicles")).stream().filter(v -> groups.stream().anyMatch(g -> g.optString("uid")
                .equals(uid) && g.optString("VehGroupID").equals(v.optString("group")))).collect(Collectors.toList());
    }

    private static boolean moving(JSONObject v) {
        return v.optBoolean("online") && v.optInt("speed") > 0;
    }

    /** "alarm,online,moving" as 0/1 flags. */
    private static String status(JSONObject v) {
        return (v.optJSONArray("alarm").length() > 0 ? "1," : "0,") + (v.optBoolean("online") ? "1," : "0,")
                + (moving(v) ? "1" : "0");
    }

    private static String lastFix(JSONObject v, DateTimeFormatter format) {
        return format.format(LocalDateTime.now().minusMinutes(v.optInt("ago")));
    }

    private static String driveState(JSONObject v) {
        return !v.optBoolean("online") ? "离线" : moving(v) ? "行驶" : "停车";
    }

    /** The vehicle's alarm codes, or their names. */
    private static List<String> alarms(JSONObject v, boolean names) throws JSONException {
        List<String> list = new ArrayList<>();
        JSONArray codes = v.getJSONArray("alarm");
        for (int i = 0; i < codes.length(); i++) {
            String code = codes.getString(i);
            list.add(names ? data.getJSONObject("alarmNames").optString(code, "报警" + code) : code);
        }
        return list;
    }

    /** JSON text without backslashes (org.json writes "/" as "\/"; the data has no other escapes). */
    private static String json(Object value) {
        return value.toString().replace("\\/", "/");
    }

    private static String error(int code, String detail) throws JSONException {
        return json(new JSONObject().put("ErrorCode", code).put("Detail", detail));
    }

    // ---------------------------------------------------------------- HTTP

    private static void http(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Object body;
        try {
            body = answer(path, query(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            body = e;
        }
        byte[] bytes = body instanceof byte[] ? (byte[]) body
                : (body == null ? "not found" : body.toString()).getBytes(StandardCharsets.UTF_8);
        String type = body instanceof byte[] ? (path.endsWith(".png") ? "image/png" : "application/octet-stream")
                : body instanceof String && body.toString().startsWith("<") ? "text/html" : "application/json";
        ex.getResponseHeaders().set("Content-Type", type + (body instanceof byte[] ? "" : ";charset=UTF-8"));
        ex.sendResponseHeaders(body == null ? 404 : body instanceof Exception ? 500 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The reply to a GET: a String (JSON or HTML), a byte[] (a file), or null for 404. */
    private static Object answer(String path, Map<String, String> q) throws Exception {
        JSONObject update = data.getJSONObject("update");
        JSONObject invites = data.getJSONObject("invites");
        if (path.equals("/")) {
            return "<html><body><address>" + update.getString("flag") + "," + update.getString("version") + ","
                    + VENDOR + update.getString("apk") + "</address></body></html>";
        } else if (path.equals("/" + update.getString("apk"))) {
            byte[] apk = new byte[update.getInt("apkBytes")];
            new Random(update.getString("version").hashCode()).nextBytes(apk);
            System.arraycopy(new byte[] {'P', 'K', 3, 4}, 0, apk, 0, 4);
            return apk;
        } else if (path.equals("/v1/Invite")) {
            JSONObject invite = invites.optJSONObject(q.getOrDefault("Invite", ""));
            return invite == null ? null : json(invite);
        } else if (path.equals("/v1/validate")) {
            JSONObject user = find("users", "account", q.getOrDefault("user", ""));
            if (user == null || !user.getString("password").equals(q.get("psw"))) {
                return error(1, "用户名或密码错误");
            }
            JSONObject reply = new JSONObject(user.toString());
            reply.remove("password");
            return json(reply);
        } else if (path.startsWith("/v1/")) {
            JSONObject user = find("users", "Uid", q.getOrDefault("uid", ""));
            if (user == null || !user.getString("Token").equals(q.get("token"))) {
                return error(3, "登录信息已失效,请重新登录");
            }
            return signedIn(path.substring(4), user.getString("Uid"), q);
        }
        for (Iterator<String> it = invites.keys(); it.hasNext();) { // the images an invite names
            JSONObject invite = invites.getJSONObject(it.next());
            String name = path.substring(1);
            if (name.equals(invite.optString("load")) || name.equals(invite.optString("login"))) {
                return resource(name.substring(name.lastIndexOf('/') + 1));
            }
        }
        return null;
    }

    /** Services that need a matching uid and token; null (404) for an unknown one. */
    private static String signedIn(String service, String uid, Map<String, String> q) throws Exception {
        int index;
        LocalDateTime from, to;
        try {
            index = Integer.parseInt(q.getOrDefault("index", "0"));
            from = q.containsKey("from") ? LocalDateTime.parse(q.get("from"), MINUTES) : null;
            to = q.containsKey("to") ? LocalDateTime.parse(q.get("to"), MINUTES).plusMinutes(1) : null; // a whole minute
        } catch (RuntimeException e) {
            return error(2, "参数错误");
        }
        List<JSONObject> rows = new ArrayList<>();
        if (service.equals("VehGroup")) {
            for (JSONObject g : list(data.getJSONArray("groups"))) {
                if (g.getString("uid").equals(uid)) {
                    rows.add(new JSONObject().put("VehGroupID", g.getString("VehGroupID"))
                            .put("VehGroupName", g.getString("VehGroupName")));
                }
            }
            return json(new JSONArray(rows));
        } else if (service.equals("Vehicle")) {
            for (JSONObject v : vehiclesOf(uid)) {
                List<String> alarms = alarms(v, true);
                rows.add(new JSONObject().put("A", v.getString("id")).put("C", v.getString("plate"))
                        .put("Status", status(v)).put("Alarm", alarms.isEmpty() ? "" : "[" + String.join(",", alarms) + "]")
                        .put("H", v.optBoolean("online") ? "" : lastFix(v, MINUTES)));
            }
            return page(rows, index, data.getJSONObject("pageSize").getInt("vehicle"));
        } else if (service.equals("GetHistory")) {
            String id = q.getOrDefault("ID", "");
            if (!vehiclesOf(uid).contains(find("vehicles", "id", id))) {
                return error(4, "没有该车辆");
            } else if (from == null || to == null) {
                return error(2, "参数错误");
            }
            for (JSONObject point : tracks.getOrDefault(id, new ArrayList<>())) {
                LocalDateTime t = LocalDateTime.parse(point.getString("Time"), SECONDS);
                if (!t.isBefore(from) && t.isBefore(to)) {
                    rows.add(point);
                }
            }
            return page(rows, index, data.getJSONObject("pageSize").getInt("track"));
        }
        return null;
    }

    /** Page index (from 0) of the rows, or {"IsOver":true} past the last one. */
    private static String page(List<JSONObject> rows, int index, int size) {
        if (index < 0 || (long) index * size >= rows.size()) {
            return "{\"IsOver\":true}";
        }
        return json(new JSONArray(rows.subList(index * size, Math.min(rows.size(), (index + 1) * size))));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    // ---------------------------------------------------------------- TCP

    /** Reads the client's packages until it closes; answers types 2 and 3, each reply in one write. */
    private static void serveTcp(Socket socket) {
        Thread.currentThread().setName("platform-client");
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
            int previous = -1;
            for (int b; (b = in.read()) >= 0; previous = b) {
                if (previous != 0x28 || b != 0x2a) { // looking for the header 0x28 0x2a
                    continue;
                }
                int hi = in.readUnsignedByte(), lo = in.readUnsignedByte();
                int length = hi * 256 + lo; // as MakePackage.generalPackage writes it
                b = -1;
                if (length < 19) {
                    continue;
                }
                byte[] p = new byte[length];
                System.arraycopy(new byte[] {0x28, 0x2a, (byte) hi, (byte) lo}, 0, p, 0, 4);
                in.readFully(p, 4, length - 4);
                if (p[length - 2] != 0x2a || p[length - 1] != 0x29 || p[length - 3] != xor(p, length - 3)) {
                    continue;
                }
                String payload = new String(p, 16, length - 19, GBK).trim();
                byte[] reply;
                if (p[6] == 2) { // "1,Uid": the user's vehicles
                    reply = packages(2, realtime(payload.substring(payload.lastIndexOf(',') + 1).trim()));
                } else if (p[6] == 3) { // a vehicle id: its details
                    JSONObject v = find("vehicles", "id", payload);
                    if (v == null) {
                        return; // unknown vehicle: the connection closes without an answer
                    }
                    reply = packages(3, details(v).getBytes(GBK));
                } else {
                    continue; // heartbeat (0) and anything else: no reply
                }
                s.getOutputStream().write(reply);
                s.getOutputStream().flush();
            }
        } catch (IOException | JSONException e) {
            // the client went away
        } finally {
            Thread.currentThread().setName("platform");
        }
    }

    /** TCP connections open now (each served by one thread). */
    public static long clients() {
        return threads("platform-client").count();
    }

    /** One string per vehicle of the user, in the form Tools.infoToJson reads; empty for an unknown user. */
    private static byte[] realtime(String uid) throws JSONException {
        if (find("users", "Uid", uid) == null) {
            return new byte[0];
        }
        JSONArray list = new JSONArray();
        for (JSONObject v : vehiclesOf(uid)) {
            List<String> alarm = alarms(v, false);
            list.put(String.format(Locale.ROOT, "%s*%s*%s*%s*%s*%s*0200*[lon:%.6f,lat:%.6f,speed:%d,angle:%d,"
                            + "mileage:%d,highage:%d,gpstime:%s],[%s],[%s],[%s],[%s],[%s]",
                    v.getString("id"), v.getString("plate"), v.getString("type"), v.getString("tertype"),
                    v.getString("group"), find("groups", "VehGroupID", v.getString("group")).getString("VehGroupName"),
                    v.getDouble("lon"), v.getDouble("lat"), v.optBoolean("online") ? v.getInt("speed") : 0,
                    v.getInt("angle"), v.getInt("mileage"), v.getInt("altitude"), lastFix(v, SECONDS), status(v),
                    alarm.isEmpty() ? "0" : String.join(",", alarm), driveState(v), "0", v.getString("sim")));
        }
        return json(list).getBytes(GBK);
    }

    /** The four label=value lists DetailInfoActivity shows: vehicle (5), location (8), state (8), alarms. */
    private static String details(JSONObject v) throws JSONException {
        JSONArray vehicle = new JSONArray().put("车牌号码=" + v.getString("plate")).put("车辆类型=" + v.getString("type"))
                .put("终端类型=" + v.getString("tertype")).put("车辆名称=" + v.getString("name"))
                .put("终端号码=" + v.getString("sim"));
        JSONArray location = new JSONArray().put("定位时间=" + lastFix(v, SECONDS))
                .put(String.format(Locale.ROOT, "经度=%.6f", v.getDouble("lon")))
                .put(String.format(Locale.ROOT, "纬度=%.6f", v.getDouble("lat")))
                .put("速度=" + (v.optBoolean("online") ? v.getInt("speed") : 0) + "km/h")
                .put("方向=" + COMPASS[(int) Math.round(v.getInt("angle") / 45.0) % 8])
                .put("里程=" + v.getInt("mileage") + "km").put("海拔=" + v.getInt("altitude") + "m")
                .put("行驶状态=" + driveState(v));
        JSONArray state = new JSONArray().put("ACC=" + (moving(v) ? "开" : "关")).put("定位状态=已定位")
                .put("营运状态=营运").put("车辆状态=" + (v.optBoolean("online") ? "在线" : "离线")).put("定位方式=GPS")
                .put("载重状态=" + v.getString("load")).put("油路=" + v.getString("oil"))
                .put("电路=" + v.getString("circuit"));
        JSONArray alarms = new JSONArray();
        for (String name : alarms(v, true)) {
            alarms.put("报警=" + name);
        }
        return json(new JSONArray().put(vehicle).put(location).put(state).put(alarms));
    }

    /** Reply packages in generalPackage's layout, the length as parseBytes reads it (hi*256+lo), split when long. */
    private static byte[] packages(int type, byte[] body) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int offset = 0;
        do {
            int n = Math.min(0xffff - 19, body.length - offset);
            byte[] p = new byte[n + 19];
            byte[] head = {0x28, 0x2a, (byte) (p.length >> 8), (byte) p.length, (byte) 0x91, (byte) 0xf1, (byte) type,
                0, 0, 0, 0, 0, 0, 1, 0, 1};
            System.arraycopy(head, 0, p, 0, 16);
            System.arraycopy(body, offset, p, 16, n);
            p[p.length - 3] = xor(p, p.length - 3);
            p[p.length - 2] = 0x2a;
            p[p.length - 1] = 0x29;
            all.write(p, 0, p.length);
            offset += n;
        } while (offset < body.length);
        return all.toByteArray();
    }

    private static byte xor(byte[] p, int count) {
        byte value = 0;
        for (int i = 0; i < count; i++) {
            value ^= p[i];
        }
        return value;
    }
}
