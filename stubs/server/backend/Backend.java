/*
 * Stands in for the app's servers: the HTTP API behind Urls.getMopHostUrl() (api.php, hyr.mobile.* and
 * mop.* methods), the Baidu push server's delivery side, the SMS gateway (captcha SMS into the phone's
 * inbox) and the GPS socket server of SocketConstants.
 * State lives in memory; owner-side acts are plain Java calls.
 */
package backend;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.bratavik.hyr.ndriver.common.constant.Constants;
import com.bratavik.hyr.ndriver.common.utility.SignGenerator;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Backend {

    private static final double CITY_KM = 50;           // "near": same city
    private static final int WELCOME_COINS = 100, LUCKY_COST = 10;
    private static final int[][] PRIZES = {{0, 40}, {5, 30}, {10, 15}, {20, 10}, {50, 4}, {100, 1}}; // coins, weight %
    private static final Set<String> PUBLIC = new HashSet<String>(Arrays.asList("hyr.mobile.captchaCreate",
            "hyr.mobile.userLogin", "hyr.mobile.getCityIndexData", "hyr.mobile.goodsSnatchList",
            "hyr.mobile.truckGetByLatLngForCityDriver", "hyr.mobile.getLuckyTurnList", "hyr.mobile.cityList",
            "hyr.mobile.sysDictList", "mop.applicationinfo.getUpgradeByID"));

    /** A driver (role citydriver) or goods owner (role ownercargo). status is the product status 1..4. */
    public static class User {
        public String id, phone, role, token, realname = "", carnum = "", carriagetype = "", length = "",
                oftencity = "", from_recommand_no = "", head_pic = "", business_card = "", belong_company = "",
                signboard = "", bdUserId, bdChannelId, deviceId, posTime;
        public int status = 1, coins, appraiseTotal, appraiseGood;
        public boolean frozen, online, located, noBasicInfo;
        public double lat, lng;
        public final List<JSONObject> coinRecords = new ArrayList<JSONObject>();
        public final List<String> recommended = new ArrayList<String>();
        final Set<String> oldTokens = new HashSet<String>();
    }

    /** Goods as the client's Order reads it; status 10 open, 30 locked, 40 dealt, 70 cancelled. */
    public static class Goods {
        public String id, createuser, createuser_name, orgname, phone, fromcity, fromcity_name, fromarea, tocity,
                tocity_name, toarea, carriagetype, carriagetype_name, length, length_name, goodstype, goodstype_name,
                posttime, createtime, updatetime, locktime = "", dealtime = "", snatched_uid;
        public double fromlat, fromlng, tolat, tolng, distance, goodsvalue;
        public int status, snatched_count;
        public transient final List<String> snatchers = new ArrayList<String>();
        transient long lockUntil;

        public Goods() {
        }

        public Goods(String fromcity_name, String fromarea, double fromlat, double fromlng,
                     String tocity_name, String toarea, double tolat, double tolng) {
            this.fromcity_name = fromcity_name;
            this.fromarea = fromarea;
            this.fromlat = fromlat;
            this.fromlng = fromlng;
            this.tocity_name = tocity_name;
            this.toarea = toarea;
            this.tolat = tolat;
            this.tolng = tolng;
        }
    }

    private HttpServer http;
    private ExecutorService pool;
    private ServerSocket gps;
    private Thread acceptor;
    private final File root;
    private final Random random = new Random();
    private final Gson gson = new Gson();
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Goods> goods = new LinkedHashMap<String, Goods>();
    private final Map<String, String[]> captchas = new HashMap<String, String[]>(); // phone -> code, sent ms, used
    private final Map<String, String> sms = new HashMap<String, String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final List<Map<String, String>> complaints = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> appraisals = new ArrayList<Map<String, String>>();
    private final List<JSONObject> raffles = new ArrayList<JSONObject>();
    private final List<String> pushes = new ArrayList<String>();
    private final List<String> frames = new ArrayList<String>();
    private JSONObject cities = new JSONObject(), dicts = new JSONObject(), version;
    private String authMark = "", companyMark = "", apk;
    private int failRanges;
    private boolean wholeFiles;
    private Context pushContext;
    private int nextId = 1000;

    /** Project root: res/raw city and dict are read from src/main/res/raw below it. */
    public Backend() {
        this(new File(System.getProperty("user.dir")));
    }

    public Backend(File projectRoot) {
        root = projectRoot;
    }

    // ------------------------------------------------------------------ life cycle

    /** Starts both servers on 127.0.0.1; the GPS server on gpsPort (0: any free port). */
    public synchronized void start(int gpsPort) throws Exception {
        reset();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
        gps = new ServerSocket(gpsPort, 50, local);
        acceptor = new Thread("gps-accept") {
            @Override
            public void run() {
                while (!gps.isClosed()) {
                    try {
                        final Socket s = gps.accept();
                        new Thread("gps-read") {
                            @Override
                            public void run() {
                                readFrames(s);
                            }
                        }.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Forgets all state, as a freshly started stand-in: the data of res/raw and version 22 only. */
    public synchronized void reset() throws Exception {
        File raw = new File(root, "src/main/res/raw");
        cities = readJson(raw, "city");
        dicts = readJson(raw, "dict");
        for (Map<?, ?> m : Arrays.asList(users, goods, captchas, sms, files)) m.clear();
        for (List<?> l : Arrays.asList(complaints, appraisals, raffles, pushes, frames)) l.clear();
        pushContext = null;
        setRangeAnswers(0, false);
        setUpgrade(22, "1.0.22", "当前最新版本", false, sampleApk());
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        try {
            if (gps != null) gps.close();
            if (acceptor != null) acceptor.join(); // the port is free once accept has returned
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The API URL for the setting "hyr_driver"/"key_app_requesturl". */
    public String getUrl() {
        return base() + "/api.php";
    }

    public int getSocketPort() {
        return gps.getLocalPort();
    }

    /**
     * Pushes are broadcast to this context's package and captcha SMS put into its phone's inbox
     * (content://sms/inbox), on the main looper; without it they are only recorded.
     */
    public synchronized void setPushContext(Context context) {
        pushContext = context;
    }

    /** R.string.sms_body_contain_authcode and R.string.sms_body_contain_company, put into every captcha SMS. */
    public synchronized void setSmsMarks(String authcode, String company) {
        authMark = authcode;
        companyMark = company;
    }

    /** The newest version getUpgradeByID answers; the APK is served at its url. */
    public synchronized void setUpgrade(int versionCode, String versionName, String description, boolean isForce,
                                        byte[] bytes) throws Exception {
        apk = "apk/hyr_driver_" + versionName + ".apk";
        files.put(apk, bytes);
        version = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("description", description).put("isForce", isForce);
    }

    /** Ranged file requests: the next failures of them are answered 500; with whole, all get the whole file (200). */
    public synchronized void setRangeAnswers(int failures, boolean whole) {
        failRanges = failures;
        wholeFiles = whole;
    }

    // ------------------------------------------------------------------ owner side and state for callers

    /** Posts goods for the owner g.phone (created with g.createuser_name / g.orgname when new) and pushes it. */
    public synchronized Goods postGoods(Goods g) throws Exception {
        User o = byPhone(g.phone);
        if (o == null) {
            o = newUser(g.phone, "ownercargo");
            o.realname = g.createuser_name == null ? "" : g.createuser_name;
            o.belong_company = g.orgname == null ? "" : g.orgname;
            o.status = 3;
        }
        g.id = "" + nextId++;
        g.createuser = o.id;
        g.createuser_name = o.realname;
        g.orgname = o.belong_company;
        g.posttime = g.createtime = g.updatetime = now();
        g.status = 10;
        if (g.snatched_count == 0) g.snatched_count = 3;
        if (g.carriagetype_name == null) g.carriagetype_name = dictName("hyr_truck.carriage_city", g.carriagetype);
        if (g.length_name == null) g.length_name = dictName("hyr_truck.carriage_length", g.length);
        g.distance = Math.round(km(g.fromlat, g.fromlng, g.tolat, g.tolng) * 10) / 10.0;
        goods.put(g.id, g);
        for (User d : users.values()) {
            if (d.bdUserId != null) push(d, new JSONObject().put("type", "order").put("data", order(g, d, false)));
        }
        return g;
    }

    /** Locks the goods for one minute. */
    public synchronized void lock(String id) throws Exception {
        Goods g = goods.get(id);
        g.status = 30;
        g.lockUntil = System.currentTimeMillis() + 60 * 1000;
        g.locktime = sdf.format(new Date(g.lockUntil));
        g.updatetime = now();
        pushAll(new JSONObject().put("type", "lock").put("id", id));
    }

    /** Deals the goods to the driver with this phone; only that driver is told. */
    public synchronized void deal(String id, String driverPhone) throws Exception {
        Goods g = goods.get(id);
        User d = byPhone(driverPhone);
        g.status = 40;
        g.snatched_uid = d.id;
        g.dealtime = g.updatetime = now();
        if (d.bdUserId != null) push(d, new JSONObject().put("type", "deal").put("id", id));
    }

    public synchronized void cancel(String id) throws Exception {
        Goods g = goods.get(id);
        g.status = 70;
        g.updatetime = now();
        pushAll(new JSONObject().put("type", "cancel").put("id", id));
    }

    public synchronized void approveDriver(String phone) {
        byPhone(phone).status = 3;
    }

    public synchronized void freezeDriver(String phone) {
        byPhone(phone).frozen = true;
    }

    /** Adds or changes a dictionary entry (updatetime now), so the next sysDictList hands it out. */
    public synchronized void putDict(String setkey, String id, String setvalue) throws Exception {
        JSONArray list = dicts.optJSONArray(setkey);
        if (list == null) dicts.put(setkey, list = new JSONArray());
        JSONObject e = null;
        for (int i = 0; i < list.length(); i++) {
            if (id.equals(list.getJSONObject(i).optString("id"))) e = list.getJSONObject(i);
        }
        if (e == null) list.put(e = new JSONObject().put("id", id));
        e.put("setvalue", setvalue).put("updatetime", now());
    }

    public synchronized User user(String phone) {
        return byPhone(phone);
    }

    public synchronized Goods goods(String id) {
        return goods.get(id);
    }

    /** The last captcha SMS sent to this phone, or null. */
    public synchronized String lastSms(String phone) {
        return sms.get(phone);
    }

    /** Every push message (JSON) in the order sent. */
    public synchronized List<String> getPushes() {
        return new ArrayList<String>(pushes);
    }

    /** complaintSave requests: their fields plus "driver" (user id) and "createtime". */
    public synchronized List<Map<String, String>> getComplaints() {
        return new ArrayList<Map<String, String>>(complaints);
    }

    /** Accepted appraisals: driver, goods_id, follow_uid, type, createtime. */
    public synchronized List<Map<String, String>> getAppraisals() {
        return new ArrayList<Map<String, String>>(appraisals);
    }

    /** Every "~...#" frame the GPS server has read. */
    public synchronized List<String> getFrames() {
        return new ArrayList<String>(frames);
    }

    /** Waits until at least count frames have arrived or the time is up; returns the frames so far. */
    public synchronized List<String> waitForFrames(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (frames.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return getFrames();
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring(7));
                return;
            }
            Map<String, String> f = new HashMap<String, String>();
            Map<String, Object[]> uploads = new HashMap<String, Object[]>();
            parseForm(ex.getRequestURI().getRawQuery(), f);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                String b = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
                parseMultipart(body, b, f, uploads);
            } else if (body.length > 0) {
                parseForm(new String(body, "ISO-8859-1"), f);
            }
            String out;
            synchronized (this) {
                out = api(f, uploads).toString();
            }
            send(ex, 200, "application/json;charset=UTF-8", out.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json;charset=UTF-8",
                    ("{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}").getBytes("UTF-8"));
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] b;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean fail;
        synchronized (this) {
            b = files.get(name);
            fail = range != null && failRanges > 0;
            if (fail) failRanges--;
            if (wholeFiles) range = null;
        }
        if (b == null || fail) {
            send(ex, fail ? 500 : 404, "text/plain", new byte[0]);
            return;
        }
        int from = 0, to = b.length - 1, code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            // Only the "first-last" and "first-" forms of a single range are read. A suffix range
            // such as bytes=-500, which an HTTP server answers with the file's last 500 bytes,
            // leaves r[0] empty, so parseInt throws and serve answers 500. A multi-range header
            // such as bytes=0-9,20-29 fails the same way on r[1].
            from = Integer.parseInt(r[0].trim());
            if (r.length > 1 && r[1].trim().length() > 0) to = Math.min(to, Integer.parseInt(r[1].trim()));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, code, type == null ? "application/octet-stream" : type, Arrays.copyOfRange(b, from, to + 1));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private static void parseForm(String s, Map<String, String> f) throws Exception {
        if (s == null || s.length() == 0) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    /** Text parts go to f, file parts to uploads as {file name, bytes}. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> f,
                                       Map<String, Object[]> uploads) throws Exception {
        String s = new String(body, "ISO-8859-1"), d = "--" + boundary;
        int i = s.indexOf(d);
        while (i >= 0 && !s.startsWith("--", i + d.length())) {
            int head = i + d.length(), data = s.indexOf("\r\n\r\n", head), next = s.indexOf("\r\n" + d, data);
            if (data < 0 || next < 0) break;
            String h = s.substring(head, data), name = attr(h, "name"), file = attr(h, "filename");
            byte[] v = Arrays.copyOfRange(body, data + 4, next);
            if (file == null) f.put(name, new String(v, "UTF-8"));
            else uploads.put(name, new Object[]{file, v});
            i = next + 2;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ API

    private JSONObject api(Map<String, String> f, Map<String, Object[]> uploads) throws Exception {
        String method = f.get("method"), key = f.get("app_key"), sign = f.remove("sign");
        User u = Constants.APP_KEY.equals(key) ? null : users.get(key);
        String secret = Constants.APP_KEY.equals(key) ? Constants.APP_SECRET : u == null ? null : u.token;
        if (secret == null || !SignGenerator.createSign(new HashMap<String, String>(f), secret).equals(sign)) {
            if (u != null) {
                for (String old : u.oldTokens) {
                    if (SignGenerator.createSign(new HashMap<String, String>(f), old).equals(sign)) {
                        return reply(2, "登录已失效，请重新登录", null);
                    }
                }
            }
            return secret == null ? reply(2, "用户不存在，请重新登录", null) : reply(1, "签名错误", null);
        }
        if (u == null && !PUBLIC.contains(method)) return reply(2, "请先登录", null);
        String data = f.get("data");
        JSONObject p = data == null || data.length() == 0 ? new JSONObject() : new JSONObject(URLDecoder.decode(data, "UTF-8"));
        if ("hyr.mobile.captchaCreate".equals(method)) return captchaCreate(p);
        if ("hyr.mobile.userLogin".equals(method)) return userLogin(p);
        if ("hyr.mobile.userDoEditCityDriverProfile".equals(method)) return editProfile(u, p, uploads);
        if ("hyr.mobile.checkProductStatus".equals(method)) return ok(new JSONObject().put("status", u.status));
        if ("hyr.mobile.getUserInfo".equals(method)) {
            User o = p.optString("uid").length() == 0 ? u : users.get(p.optString("uid"));
            return o == null ? reply(1, "用户不存在", null) : ok(user(o, o == u));
        }
        if ("hyr.mobile.userRecevieData".equals(method)) {
            u.online = "1".equals(p.optString("status"));
            locate(u, p);
            return ok(null);
        }
        if ("hyr.mobile.pushBindRegister".equals(method)) {
            u.bdUserId = p.optString("bd_user_id");
            u.bdChannelId = p.optString("bd_channel_id");
            u.deviceId = p.optString("deviceId");
            return ok(null);
        }
        if ("hyr.mobile.getCityIndexData".equals(method)) return indexData(u, p);
        if ("hyr.mobile.goodsSnatchList".equals(method)) return snatchList(u, p);
        if ("hyr.mobile.goodsSnatch".equals(method)) return snatch(u, p);
        if ("hyr.mobile.getMySnatched".equals(method)) return mySnatched(u, p);
        if ("hyr.mobile.getGoodsDetail".equals(method)) {
            Goods g = goods.get(p.optString("goodsId"));
            if (g == null) return reply(1, "货源不存在", null);
            return ok(order(g, u, false).put("userInfo", user(users.get(g.createuser), false)));
        }
        if ("hyr.mobile.appraiseToUserByGoods".equals(method)) return appraise(u, p);
        if ("hyr.mobile.complaintSave".equals(method)) {
            if (p.optString("complaint_id").length() == 0) return reply(1, "请选择投诉原因", null);
            Map<String, String> c = strings(p);
            c.put("driver", u.id);
            c.put("createtime", now());
            complaints.add(c);
            return reply(0, "投诉成功", null);
        }
        if ("hyr.mobile.truckGetByLatLngForCityDriver".equals(method)) return trucks(p);
        if ("hyr.mobile.luckyTurnTable".equals(method)) return lucky(u);
        if ("hyr.mobile.getLuckyTurnList".equals(method)) {
            return ok(new JSONObject().put("result", new JSONArray(raffles.subList(0, Math.min(20, raffles.size())))));
        }
        if ("hyr.mobile.getRaffleList".equals(method)) {
            return ok(new JSONObject().put("coins_total", "" + u.coins).put("result", page(u.coinRecords, p)));
        }
        if ("hyr.mobile.userRecommendPhones".equals(method)) return recommend(u, p);
        if ("hyr.mobile.cityList".equals(method)) {
            return ok(newer(cities.optString("updatetime"), p.optString("updatetime")) ? cities : new JSONArray());
        }
        if ("hyr.mobile.sysDictList".equals(method)) return dictList(p);
        if ("mop.applicationinfo.getUpgradeByID".equals(method)) {
            return ok(new JSONObject(version.toString()).put("url", base() + "/files/" + apk));
        }
        return reply(1, "未知方法: " + method, null);
    }

    private JSONObject captchaCreate(JSONObject p) throws Exception {
        String phone = p.optString("phone");
        if (!phone.matches("^1[34578]\\d{9}$")) return reply(1, "手机号码格式不正确", null);
        String[] last = captchas.get(phone);
        long now = System.currentTimeMillis();
        if (last != null && now - Long.parseLong(last[1]) < 60 * 1000) return reply(1, "验证码已发送，请60秒后再试", null);
        StringBuilder code = new StringBuilder();
        for (int i = Math.min(8, Math.max(4, p.optInt("length", 4))); i > 0; i--) code.append(random.nextInt(10));
        captchas.put(phone, new String[]{code.toString(), "" + now, ""});
        String text = authMark + (authMark.contains(":") ? "" : ":") + code + "，10分钟内有效。【" + companyMark + "】";
        sms.put(phone, text);
        final ContentValues row = new ContentValues();
        row.put("address", "106900000000");
        row.put("body", text);
        row.put("date", now);
        row.put("type", 1);
        onPhone(new Consumer<Context>() {
            @Override
            public void accept(Context ctx) {
                ctx.getContentResolver().insert(Uri.parse("content://sms/inbox"), row);
            }
        });
        System.out.println("[SMS " + phone + "] " + text);
        return reply(0, "验证码已发送", null);
    }

    private JSONObject userLogin(JSONObject p) throws Exception {
        if (!"3".equals(p.optString("mode"))) return reply(1, "不支持的登录方式", null);
        String phone = p.optString("phone");
        String[] c = captchas.get(phone);
        if (c == null || c[2].length() > 0 || System.currentTimeMillis() - Long.parseLong(c[1]) > 10 * 60 * 1000
                || !c[0].equals(p.optString("captcha"))) {
            return reply(1, "验证码错误或已失效", null);
        }
        c[2] = "used";
        User u = byPhone(phone);
        if (u == null) {
            u = newUser(phone, "citydriver");
            coin(u, WELCOME_COINS, 1, "注册奖励");
        } else if (!"citydriver".equals(u.role)) {
            return reply(1, "该手机号不是司机账号", null);
        }
        if (u.token != null) u.oldTokens.add(u.token);
        u.token = UUID.randomUUID().toString().replace("-", "");
        if (u.frozen) {
            return ok(new JSONObject().put("code", 901).put("codeMsg", "您的账户已被冻结，请联系客服")
                    .put("id", u.id).put("token", u.token));
        }
        if (u.noBasicInfo) return ok(new JSONObject().put("code", 903));
        return reply(0, "登录成功", user(u, true));
    }

    private JSONObject editProfile(User u, JSONObject p, Map<String, Object[]> uploads) throws Exception {
        if (p.has("nickname")) u.realname = p.optString("nickname");
        if (p.has("carnum")) u.carnum = p.optString("carnum");
        if (p.has("carriagetype")) u.carriagetype = p.optString("carriagetype");
        if (p.has("length")) u.length = p.optString("length");
        if (p.has("oftencity")) u.oftencity = p.optString("oftencity");
        if (p.has("from_recommand_no")) u.from_recommand_no = p.optString("from_recommand_no");
        locate(u, p);
        for (Map.Entry<String, Object[]> e : uploads.entrySet()) {
            String file = (String) e.getValue()[0];
            String name = "img/" + u.id + "_" + e.getKey() + "_" + nextId++ + file.substring(Math.max(0, file.lastIndexOf('.')));
            files.put(name, (byte[]) e.getValue()[1]);
            if ("head_pic".equals(e.getKey())) u.head_pic = base() + "/files/" + name;
            if ("business_card".equals(e.getKey())) u.business_card = base() + "/files/" + name;
        }
        if (!uploads.isEmpty()) u.status = 2;
        return reply(0, "保存成功", user(u, true));
    }

    private JSONObject indexData(User u, JSONObject p) throws Exception {
        double lat = p.optDouble("lat", 0), lng = p.optDouble("lng", 0);
        if (u != null) locate(u, p);
        int near = 0, dealToday = 0, doing = 0, finished = 0, trucks = 0, complaintsOf = 0, appraised = 0, good = 0;
        String today = now().substring(0, 10);
        for (Goods g : goods.values()) {
            int s = status(g);
            if (s < 40 && km(lat, lng, g.fromlat, g.fromlng) <= CITY_KM) near++;
            if (g.dealtime.startsWith(today)) dealToday++;
            if (u != null && g.snatchers.contains(u.id)) {
                if (s < 40) doing++;
                else finished++;
            }
        }
        for (User d : users.values()) {
            if ("citydriver".equals(d.role) && d.located && km(lat, lng, d.lat, d.lng) <= CITY_KM) trucks++;
        }
        for (Map<String, String> c : complaints) if (u != null && u.id.equals(c.get("driver"))) complaintsOf++;
        for (Map<String, String> a : appraisals) {
            if (u != null && u.id.equals(a.get("driver"))) {
                appraised++;
                if ("2".equals(a.get("type"))) good++;
            }
        }
        return ok(new JSONObject().put("snatched_goods_count", "" + (doing + finished))
                .put("published_goods_count", "" + goods.size()).put("complaint_total", "" + complaintsOf)
                .put("appraise_total", "" + appraised).put("appraise_good_total", "" + good)
                .put("coins_total", "" + (u == null ? 0 : u.coins)).put("totalTruck", "" + trucks)
                .put("totalFinished", "" + finished).put("totalDoing", "" + doing).put("totalGoods", "" + near)
                .put("totalDealGoods", "" + dealToday));
    }

    private JSONObject snatchList(User u, JSONObject p) throws Exception {
        final double lat = p.optDouble("lat", 0), lng = p.optDouble("lng", 0);
        if (u != null) locate(u, p);
        List<Goods> open = new ArrayList<Goods>();
        for (Goods g : goods.values()) if (status(g) < 40 && km(lat, lng, g.fromlat, g.fromlng) <= CITY_KM) open.add(g);
        Collections.sort(open, new Comparator<Goods>() {
            @Override
            public int compare(Goods a, Goods b) {
                return Double.compare(km(lat, lng, a.fromlat, a.fromlng), km(lat, lng, b.fromlat, b.fromlng));
            }
        });
        JSONArray all = new JSONArray();
        for (Goods g : open) all.put(order(g, u, false));
        return ok(new JSONObject().put("result", page(all, p)));
    }

    private JSONObject snatch(User u, JSONObject p) throws Exception {
        Goods g = goods.get(p.optString("goods_id"));
        if (g == null) return reply(1, "货源不存在", null);
        if (u.status != 3) return reply(1, "审核未通过不能抢单", null);
        int s = status(g);
        JSONObject d;
        if (s >= 40) d = new JSONObject().put("code", 22).put("message", "货源已成交");
        else if (g.snatchers.contains(u.id)) d = new JSONObject().put("code", 21).put("message", "您已抢过该货源");
        else if (s == 30) d = new JSONObject().put("code", 23).put("message", "货源已锁定，请稍后再抢")
                .put("downcount", (int) (g.lockUntil - System.currentTimeMillis()));
        else if (g.snatchers.size() >= g.snatched_count) d = new JSONObject().put("code", 24).put("message", "货源正在与其他司机洽谈");
        else {
            g.snatchers.add(u.id);
            d = new JSONObject().put("code", 0).put("message", "抢单成功，请尽快联系货主");
        }
        return ok(d);
    }

    private JSONObject mySnatched(User u, JSONObject p) throws Exception {
        String type = p.optString("type");
        List<Goods> mine = new ArrayList<Goods>();
        for (Goods g : goods.values()) {
            int s = status(g);
            boolean kind = "doing".equals(type) ? s < 40 : !"finish".equals(type) || s >= 40;
            if (g.snatchers.contains(u.id) && kind) mine.add(0, g);
        }
        JSONArray all = new JSONArray();
        for (Goods g : mine) all.put(order(g, u, true));
        return ok(new JSONObject().put("result", page(all, p)));
    }

    private JSONObject appraise(User u, JSONObject p) throws Exception {
        Goods g = goods.get(p.optString("goods_id"));
        if (g == null || !g.snatchers.contains(u.id)) return reply(1, "只能评价您抢过的货源", null);
        for (Map<String, String> a : appraisals) {
            if (u.id.equals(a.get("driver")) && g.id.equals(a.get("goods_id"))) return reply(1, "您已评价过该货源", null);
        }
        User o = users.get(g.createuser);
        o.appraiseTotal++;
        if ("2".equals(p.optString("type"))) o.appraiseGood++;
        Map<String, String> a = new HashMap<String, String>();
        a.put("driver", u.id);
        a.put("goods_id", g.id);
        a.put("follow_uid", o.id);
        a.put("type", p.optString("type"));
        a.put("createtime", now());
        appraisals.add(a);
        return reply(0, "评价成功", null);
    }

    private JSONObject trucks(JSONObject p) throws Exception {
        final double lat = p.optDouble("lat", 0), lng = p.optDouble("lng", 0);
        List<User> near = new ArrayList<User>();
        for (User d : users.values()) {
            if ("citydriver".equals(d.role) && d.located && km(lat, lng, d.lat, d.lng) <= CITY_KM) near.add(d);
        }
        Collections.sort(near, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                return Double.compare(km(lat, lng, a.lat, a.lng), km(lat, lng, b.lat, b.lng));
            }
        });
        JSONArray result = new JSONArray();
        for (User d : near) {
            result.put(new JSONObject().put("id", d.id).put("realname", d.realname).put("phone", d.phone)
                    .put("carnum", d.carnum).put("carriagetype", dictName("hyr_truck.carriage_city", d.carriagetype))
                    .put("length", dictName("hyr_truck.carriage_length", d.length)).put("lat", d.lat).put("lng", d.lng)
                    .put("time", d.posTime).put("distance", Math.round(km(lat, lng, d.lat, d.lng) * 10) / 10.0));
        }
        return ok(new JSONObject().put("result", result));
    }

    private JSONObject lucky(User u) throws Exception {
        if (u.coins < LUCKY_COST) return reply(1, "黄金不足，每次抽奖需要" + LUCKY_COST + "两", null);
        coin(u, -LUCKY_COST, 3, "幸运大转盘");
        int r = random.nextInt(100), i = 0;
        while ((r -= PRIZES[i][1]) >= 0) i++;
        int prize = PRIZES[i][0];
        String name = prize == 0 ? "谢谢参与" : prize + "两黄金";
        if (prize > 0) {
            coin(u, prize, 4, "大转盘中奖");
            raffles.add(0, new JSONObject().put("phone", u.phone.substring(0, 3) + "****" + u.phone.substring(7))
                    .put("prize_name", name).put("createtime", now()));
        }
        return ok(new JSONObject().put("coins_total", "" + u.coins).put("prize_index", i)
                .put("prize_coins", prize).put("prize_name", name));
    }

    private JSONObject recommend(User u, JSONObject p) throws Exception {
        int added = 0;
        for (String v : strings(p).values()) {
            Matcher m = Pattern.compile("1[3-9]\\d{9}").matcher(v.replaceAll("[\\s-]", ""));
            while (m.find()) {
                if (!u.recommended.contains(m.group())) {
                    u.recommended.add(m.group());
                    added++;
                }
            }
        }
        if (added == 0) return reply(1, "请选择要推荐的手机号码", null);
        return reply(0, "推荐成功", new JSONObject().put("count", added));
    }

    private JSONObject dictList(JSONObject p) throws Exception {
        JSONObject d = new JSONObject();
        for (String key : p.optString("setkey").split(",")) {
            JSONArray src = dicts.optJSONArray(key), out = new JSONArray();
            for (int i = 0; src != null && i < src.length(); i++) {
                if (newer(src.getJSONObject(i).optString("updatetime"), p.optString("updatetime"))) out.put(src.get(i));
            }
            if (out.length() > 0) d.put(key, out);
        }
        return ok(d.length() == 0 ? new JSONArray() : d);
    }

    // ------------------------------------------------------------------ helpers

    private JSONObject order(Goods g, User u, boolean mine) throws Exception {
        int s = status(g), published = 0;
        for (Goods o : goods.values()) if (o.createuser.equals(g.createuser)) published++;
        boolean snatched = u != null && g.snatchers.contains(u.id);
        return new JSONObject(gson.toJson(g)).put("status", mine && s < 40 ? 20 : s).put("isSnatched", snatched ? 1 : 0)
                .put("currenttime", now()).put("ordertime", now()).put("published_goods_count", published)
                .put("appraise_good_total", users.get(g.createuser).appraiseGood);
    }

    private JSONObject user(User u, boolean own) throws Exception {
        int published = 0;
        for (Goods g : goods.values()) if (g.createuser.equals(u.id)) published++;
        JSONObject j = new JSONObject().put("id", u.id).put("realname", u.realname).put("phone", u.phone)
                .put("product", new JSONObject().put("status", u.status)).put("carnum", u.carnum)
                .put("carriagetype", u.carriagetype).put("length", u.length).put("oftencity", u.oftencity)
                .put("from_recommand_no", u.from_recommand_no).put("head_pic", u.head_pic)
                .put("business_card", u.business_card).put("belong_company", u.belong_company)
                .put("appraise_total", u.appraiseTotal).put("appraise_good_total", u.appraiseGood)
                .put("organ", new JSONObject().put("signboard", u.signboard).put("published_goods_count", published));
        return own ? j.put("token", u.token).put("coins", "" + u.coins) : j;
    }

    private int status(Goods g) {
        if (g.status == 30 && System.currentTimeMillis() >= g.lockUntil) {
            g.status = 10;
            g.locktime = "";
        }
        return g.status;
    }

    /** pageNo (1-based) and pageSize from p; all when absent. */
    private static JSONArray page(Object list, JSONObject p) throws Exception {
        JSONArray all = list instanceof JSONArray ? (JSONArray) list : new JSONArray((List<?>) list), out = new JSONArray();
        int size = p.optInt("pageSize", Integer.MAX_VALUE), from = (Math.max(1, p.optInt("pageNo", 1)) - 1) * size;
        for (int i = from; i >= 0 && i < all.length() && i - from < size; i++) out.put(all.get(i));
        return out;
    }

    private void locate(User u, JSONObject p) {
        if (p.has("lat") && p.has("lng")) {
            u.lat = p.optDouble("lat", 0);
            u.lng = p.optDouble("lng", 0);
            u.located = true;
            u.posTime = now();
        }
    }

    private void coin(User u, int coins, int fromtype, String text) throws Exception {
        u.coins += coins;
        u.coinRecords.add(0, new JSONObject().put("id", "" + nextId++).put("fromtype", fromtype)
                .put("coins", "" + coins).put("createtime", now()).put("fromtype_text", text));
    }

    private void pushAll(JSONObject msg) throws Exception {
        for (User d : users.values()) if (d.bdUserId != null) push(d, msg);
    }

    private void push(User to, JSONObject msg) {
        final String json = msg.toString();
        pushes.add(json);
        System.out.println("[PUSH " + to.phone + "] " + json);
        onPhone(new Consumer<Context>() {
            @Override
            public void accept(Context ctx) {
                ctx.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE")
                        .setPackage(ctx.getPackageName()).putExtra("message_string", json));
            }
        });
    }

    /** Runs on the phone's main looper what reaches it (pushes, SMS); without the push context nothing does. */
    private void onPhone(final Consumer<Context> delivery) {
        final Context ctx = pushContext;
        if (ctx == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delivery.accept(ctx);
            }
        });
    }

    private User newUser(String phone, String role) {
        User u = new User();
        u.id = "" + nextId++;
        u.phone = phone;
        u.role = role;
        users.put(u.id, u);
        return u;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    private String dictName(String setkey, String id) {
        JSONArray list = dicts.optJSONArray(setkey);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject e = list.optJSONObject(i);
            if (e != null && e.optString("id").equals(id)) return e.optString("setvalue");
        }
        return id == null ? "" : id;
    }

    private JSONObject ok(Object data) throws Exception {
        return reply(0, "成功", data);
    }

    private static JSONObject reply(int code, String message, Object data) throws Exception {
        JSONObject r = new JSONObject().put("code", code).put("message", message);
        return code == 0 ? r.put("data", data == null ? new JSONObject() : data) : r;
    }

    private static Map<String, String> strings(JSONObject p) {
        Map<String, String> m = new HashMap<String, String>();
        for (java.util.Iterator<String> it = p.keys(); it.hasNext(); ) {
            String k = it.next();
            m.put(k, p.optString(k));
        }
        return m;
    }

    /** True when time a is later than b (numbers or "yyyy-MM-dd HH:mm:ss"); anything is newer than nothing. */
    private static boolean newer(String a, String b) {
        if (b == null || b.length() == 0) return true;
        try {
            return Double.parseDouble(a) > Double.parseDouble(b);
        } catch (NumberFormatException e) {
            return a.compareTo(b) > 0;
        }
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.toRadians(lat1 - lat2), b = Math.toRadians(lng1 - lng2);
        double s = Math.pow(Math.sin(a / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(b / 2), 2);
        return 2 * Math.asin(Math.sqrt(s)) * 6378.137;
    }

    private String now() {
        return sdf.format(new Date());
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private static JSONObject readJson(File dir, String name) throws Exception {
        File[] list = dir.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            String n = list[i].getName();
            if (n.equals(name) || n.startsWith(name + ".")) {
                return new JSONObject(new String(Files.readAllBytes(list[i].toPath()), "UTF-8"));
            }
        }
        return new JSONObject();
    }

    private byte[] sampleApk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("assets/data.bin"));
        byte[] b = new byte[64 * 1024];
        random.nextBytes(b);
        zip.write(b);
        zip.close();
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ GPS socket

    private void readFrames(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            ByteArrayOutputStream frame = null;
            for (int b; (b = in.read()) != -1; ) {
                if (b == '~') frame = new ByteArrayOutputStream();
                if (frame == null) continue;
                frame.write(b);
                if (b == '#') {
                    gpsFrame(new String(frame.toByteArray(), "UTF-8"));
                    frame = null;
                }
            }
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A GPSDU frame (~2001&GPSDU&2|phone|time|lng|lat|...#) moves the driver with that phone. */
    private synchronized void gpsFrame(String frame) {
        frames.add(frame);
        System.out.println("[GPS] " + frame);
        String[] f = frame.split("\\|");
        User u = frame.startsWith("~2001&GPSDU&") && f.length > 4 ? byPhone(f[1]) : null;
        if (u != null) {
            try {
                u.lng = Double.parseDouble(f[3]);
                u.lat = Double.parseDouble(f[4]);
                u.located = true;
                u.posTime = now();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        notifyAll();
    }
}
