// Stand-in for the news server the app talks to (test scope). An in-process HTTP server on
// 127.0.0.1 (port 0) that the tests and the launcher start; the app reaches it through
// Constants.BASE_URL = baseUrl(). It works on the data of newsdata.json (categories, articles,
// preset users, config, activity, share and invite settings), creates users on login, keeps
// reward times, and records what it receives.
package com.beltania.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Use: {@code NewsServer server = NewsServer.start();} (static: builds, loads the data and
 * listens), {@code Constants.BASE_URL = server.baseUrl();}, ... {@code server.stop();}.
 * Every public method is thread-safe.
 */
public class NewsServer {
    public static final String SIGN_KEY = "YOUR_SIGN_KEY";
    public static final String API_KEY = "YOUR_API_KEY";
    private static final int PAGE_SIZE = 10;
    private static final String[] USER_FIELDS = {"openid", "amount", "rank", "nickname", "createTime", "state",
            "gold", "integral", "sumIntegral", "sumAmount", "id", "bannedContent"};
    private static final String[] LIST_FIELDS = {"id", "author", "viewPrice", "maxViewPrice", "title", "type",
            "label", "startTime", "expTime", "cover_img", "coverImgList", "view_num"};

    /** One received request: path under /kuaibao/ (e.g. "article/list", "img/a101_1.png") and its decoded params. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private HttpServer http;
    private ExecutorService executor;
    private String base;
    private JSONObject data;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();   // openid -> user
    private final Map<String, String> openids = new HashMap<>();           // login code -> openid
    private final Map<String, Long> nextReward = new HashMap<>();          // openid -> ms
    private final List<JSONObject> articles = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private final List<Map<String, String>> crashLogs = new ArrayList<>();
    private final List<Map<String, String>> shareReports = new ArrayList<>();
    private final List<Map<String, String>> deviceReports = new ArrayList<>();
    private int logSaveStatus = 0;
    private boolean shareKeys = true;
    private int navStatus = 0;
    private String navMsg = "";
    private int listStatus = 0;
    private String listMsg = "";
    private long rewardPeriod;
    private int nextUserId = 10001;

    /** Starts a new server on 127.0.0.1 at a free port, with the data of newsdata.json. */
    public static NewsServer start() throws IOException {
        NewsServer s = new NewsServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.base = "http://127.0.0.1:" + s.http.getAddress().getPort() + "/kuaibao/";
        try {
            s.load();
        } catch (JSONException e) {
            throw new IOException("bad newsdata.json", e);
        }
        s.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "news-server");
                t.setDaemon(true);
                return t;
            }
        });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                s.serve(ex);
            }
        });
        s.http.start();
        return s;
    }

    /** "http://127.0.0.1:PORT/kuaibao/" */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- what it recorded (copies) ----

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Params of each sys/logsave (errorContent, modal, ...) that was saved. */
    public synchronized List<Map<String, String>> crashLogs() {
        return new ArrayList<>(crashLogs);
    }

    /** Params of each article/shareReport. */
    public synchronized List<Map<String, String>> shareReports() {
        return new ArrayList<>(shareReports);
    }

    /** Params of each member/deviceInfo. */
    public synchronized List<Map<String, String>> deviceReports() {
        return new ArrayList<>(deviceReports);
    }

    // ---- test knobs ----

    /** The sys/config answer for type 1 (start) or 2 (Settings). */
    public synchronized void setConfig(int type, int upgradeVersions, String description, int modSwitch) {
        try {
            data.getJSONObject("config").put("" + type, new JSONObject().put("upgradeVersions", upgradeVersions)
                    .put("description", description).put("modSwitch", modSwitch));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity/list data (bulletinId, display, picUrl, linkUrl, activity {...}). */
    public synchronized void setActivityList(JSONObject activityList) {
        try {
            data.put("activityList", activityList);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The article share settings: shareType (2 = image to the timeline) and whether the share app keys go out. */
    public synchronized void setShare(int shareType, boolean withKeys) {
        shareKeys = withKeys;
        try {
            data.getJSONObject("share").put("shareType", shareType);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Status sys/logsave answers: 0 saves the log, anything else refuses it. */
    public synchronized void setLogSaveStatus(int status) {
        logSaveStatus = status;
    }

    /** Status article/nav answers: 0 gives the categories, anything else refuses with msgContent. */
    public synchronized void setNavStatus(int status, String msgContent) {
        navStatus = status;
        navMsg = msgContent;
    }

    /** Status the article lists (article/list, app/news/list) answer: 0 gives the page, anything else refuses. */
    public synchronized void setListStatus(int status, String msgContent) {
        listStatus = status;
        listMsg = msgContent;
    }

    /** Time between two timed rewards (default from the data file). */
    public synchronized void setRewardPeriod(long millis) {
        rewardPeriod = millis;
    }

    /** Sets the state of the user of a login code (2 = banned, with bannedContent). */
    public synchronized void setUserState(String code, int state, String bannedContent) {
        try {
            userByCode(code).put("state", state).put("bannedContent", bannedContent);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The openid of the user a login code names, created as a login would. */
    public synchronized String openidOf(String code) {
        try {
            return userByCode(code).getString("openid");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- data ----

    private void load() throws IOException, JSONException {
        InputStream in = NewsServer.class.getResourceAsStream("/newsdata.json");
        if (in == null) {
            throw new IOException("newsdata.json not on the class path");
        }
        data = new JSONObject(new String(readAll(in), "UTF-8").replace("{base}", base));
        rewardPeriod = data.getLong("rewardMinutes") * 60000L;
        JSONArray a = data.getJSONArray("articles");
        for (int i = 0; i < a.length(); i++) {
            JSONObject art = a.getJSONObject(i);
            String first = base + "img/a" + art.getInt("id") + "_1.png";
            String list = first;
            if (art.getInt("imgs") == 3) {
                list = first + "#_#" + base + "img/a" + art.getInt("id") + "_2.png#_#"
                        + base + "img/a" + art.getInt("id") + "_3.png";
            }
            art.put("cover_img", first).put("coverImgList", list);
            articles.add(art);
        }
        JSONArray u = data.getJSONArray("users");
        for (int i = 0; i < u.length(); i++) {
            JSONObject user = u.getJSONObject(i);
            addUser(user.getString("code"), user);
        }
    }

    private JSONObject userByCode(String code) throws JSONException {
        String openid = openids.get(code);
        if (openid != null) {
            return users.get(openid);
        }
        JSONObject user = new JSONObject().put("id", nextUserId++).put("nickname", code).put("rank", 1)
                .put("amount", 0).put("sumAmount", 0).put("gold", 0).put("integral", 0).put("sumIntegral", 0)
                .put("state", 1).put("createTime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        return addUser(code, user);
    }

    private JSONObject addUser(String code, JSONObject user) throws JSONException {
        // The ids are an MD5 of the login code, so the same code always maps to the same user.
        String openid = "o" + md5("openid:" + code).substring(0, 27);
        user.put("code", code).put("openid", openid).put("unionid", "u" + md5("unionid:" + code).substring(0, 27))
                .put("headimgurl", base + "img/head_" + user.getInt("id") + ".png");
        if (!user.has("bannedContent")) {
            user.put("bannedContent", "");
        }
        users.put(openid, user);
        openids.put(code, openid);
        return user;
    }

    private JSONObject article(String id) throws JSONException {
        for (JSONObject a : articles) {
            if (String.valueOf(a.getInt("id")).equals(id)) {
                return a;
            }
        }
        return null;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String api = path.startsWith("/kuaibao/") ? path.substring("/kuaibao/".length()) : path;
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equals(ex.getRequestMethod())) {
                parseForm(new String(readAll(ex.getRequestBody()), "UTF-8"), params);
            }
            synchronized (this) {
                requests.add(new Request(ex.getRequestMethod(), api, params));
            }
            if (!path.startsWith("/kuaibao/")) {
                send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            } else if (api.startsWith("img/") && api.endsWith(".png")) {
                // Every image path gets a generated one-colour PNG whose shade comes from the
                // path's hash, not a stored picture.
                send(ex, 200, "image/png", png(120, 120, 0x404040 + (api.hashCode() & 0x7f7f7f)));
            } else if (api.equals("download/app.apk")) {
                // The download is 4096 bytes of a repeating pattern, not an installable app.
                byte[] apk = new byte[4096];
                for (int i = 0; i < apk.length; i++) {
                    apk[i] = (byte) (i * 31);
                }
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else {
                String json = null;
                synchronized (this) {
                    JSONObject answer = answer(api, params);
                    if (answer != null) {
                        json = ascii(answer.toString());
                    }
                }
                if (json == null) {
                    send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
                } else {
                    send(ex, 200, "application/json;charset=UTF-8", json.getBytes("UTF-8"));
                }
            }
        } catch (Throwable t) {
            try {
                send(ex, 500, "text/plain", String.valueOf(t).getBytes("UTF-8"));
            } catch (Throwable ignored) {
                // the client has gone
            }
        } finally {
            ex.close();
        }
    }

    /** The JSON answer of an API, or null for an unknown path. Called holding the lock. */
    private JSONObject answer(String api, Map<String, String> p) throws JSONException {
        switch (api) {
            case "sys/logsave": case "sys/config": case "member/userinfo": case "member/login":
            case "article/nav": case "article/list": case "article/info": case "activity/list":
            case "activity/reward": case "article/shareReport": case "member/deviceInfo":
            case "app/news/get": case "app/invate/link": case "app/invate/imgs": case "app/invate/card":
            case "app/news/list":
                break;
            default:
                return null;
        }
        if (!signOk(api, p)) {
            return error(-1, "签名错误");
        }
        JSONObject user = p.get("openid") == null ? null : users.get(p.get("openid"));
        switch (api) {
            case "sys/logsave":
                if (logSaveStatus != 0) {
                    return error(logSaveStatus, "日志保存失败");
                }
                crashLogs.add(p);
                return ok(null);
            case "sys/config": {
                JSONObject c = data.getJSONObject("config").optJSONObject(String.valueOf(p.get("type")));
                if (c == null) {
                    return error(-1, "参数错误");
                }
                return ok(new JSONObject().put("upgradeVersions", c.getInt("upgradeVersions"))
                        .put("url", base + "download/app.apk").put("description", c.getString("description"))
                        .put("modSwitch", c.getInt("modSwitch")));
            }
            case "member/login": {
                String code = p.get("code");
                // Any code that fits the pattern and does not start with bad logs in; nothing is
                // checked with WeChat.
                if (code == null || !code.matches("[A-Za-z0-9_]+") || code.startsWith("bad")) {
                    return error(-1, "微信授权失败，请重新登录");
                }
                boolean isNew = !openids.containsKey(code);
                JSONObject u = userByCode(code);
                if (isNew) {
                    u.put("inviteId", str(p.get("inviteId")));
                }
                if (!str(p.get("deviceid")).isEmpty()) {
                    u.put("deviceid", p.get("deviceid"));
                }
                return ok(new JSONObject(u, USER_FIELDS).put("unionid", u.getString("unionid"))
                        .put("headimgurl", u.getString("headimgurl")));
            }
            case "member/userinfo":
                if (user == null) {
                    return error(-1, "用户不存在");
                }
                if (!str(p.get("deviceid")).isEmpty()) {
                    user.put("deviceid", p.get("deviceid"));
                }
                return ok(new JSONObject(user, USER_FIELDS));
            case "article/nav":
                return navStatus != 0 ? error(navStatus, navMsg) : ok(data.getJSONArray("categories"));
            case "article/list":
            case "app/news/list":
                return listStatus != 0 ? error(listStatus, listMsg) : page(api.equals("article/list"), p);
            case "article/info": {
                JSONObject a = article(p.get("articleid"));
                if (a == null) {
                    return error(-1, "文章不存在");
                }
                JSONArray prices = new JSONArray();
                int low = a.getInt("viewPrice");
                int high = a.getInt("maxViewPrice");
                for (int i = 0; i < 4; i++) {
                    prices.put(low + (high - low) * i / 3);
                }
                return ok(shareInfo(a).put("viewPriceList", prices));
            }
            case "app/news/get": {
                JSONObject a = article(p.get("articleid"));
                if (a == null) {
                    return error(-1, "文章不存在");
                }
                return ok(shareInfo(a).put("appSecret", data.getJSONObject("share").getString("appSecret")));
            }
            case "activity/list":
                return ok(data.getJSONObject("activityList"));
            case "activity/reward":
                return reward(user);
            case "article/shareReport":
                shareReports.add(p);
                return ok(null);
            case "member/deviceInfo":
                deviceReports.add(p);
                return ok(null);
            default:
                break;
        }
        // the invite APIs are for a logged-in user
        if (user == null) {
            return error(-1, "请先登录");
        }
        JSONObject inv = data.getJSONObject("invite");
        String appSecret = data.getJSONObject("share").getString("appSecret");
        if (api.equals("app/invate/link")) {
            return ok(new JSONObject().put("title", inv.getString("title")).put("imgUrl", inv.getString("imgUrl"))
                    .put("desc", inv.getString("desc")).put("link", base + "invite/" + user.getInt("id"))
                    .put("appSecret", appSecret));
        } else if (api.equals("app/invate/imgs")) {
            return ok(new JSONObject().put("title", inv.getString("timelineTitle")).put("imgs", inv.getJSONArray("imgs")));
        }
        return ok(new JSONObject().put("qrCodeImg", base + "img/qr_" + user.getInt("id") + ".png")
                .put("bgImg", inv.getString("cardBg")).put("appSecret", appSecret));
    }

    /** A page of a category: article/list (classId, pageIndex) or app/news/list (cid, page), 1-based. */
    private JSONObject page(boolean v2, Map<String, String> p) throws JSONException {
        int cid = toInt(p.get(v2 ? "classId" : "cid"), -1);
        int page = Math.max(1, toInt(p.get(v2 ? "pageIndex" : "page"), 1));
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject a : articles) {
            if (a.getInt("classId") == cid) {
                all.add(a);
            }
        }
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
            JSONObject a = all.get(i);
            if (v2) {
                list.put(new JSONObject(a, LIST_FIELDS));
            } else {
                list.put(new JSONObject().put("id", a.getInt("id")).put("author", a.getString("author"))
                        .put("view_price", String.valueOf(a.getInt("viewPrice"))).put("title", a.getString("title"))
                        .put("type", a.getInt("type")).put("start_time", a.getString("startTime"))
                        .put("exp_time", a.getString("expTime")).put("article_money_limit", a.getInt("maxViewPrice"))
                        .put("cover_img", a.getString("cover_img")));
            }
        }
        return ok(new JSONObject().put("list", list).put("firstPage", page == 1)
                .put("lastPage", page * PAGE_SIZE >= all.size()));
    }

    /** What a share of the article needs: link, imgUrl, title, desc, linkT (type 2), shareType, appSecrets. */
    private JSONObject shareInfo(JSONObject a) throws JSONException {
        JSONObject share = data.getJSONObject("share");
        // These share links, like the invite link, point at paths this server answers with 404, as
        // it serves no share pages.
        JSONObject d = new JSONObject().put("link", base + "article/share/" + a.getInt("id"))
                .put("imgUrl", a.getString("cover_img")).put("title", a.getString("title"))
                .put("desc", a.getString("author") + "：" + a.getString("title"));
        if (a.getInt("type") == 2) {
            d.put("linkT", base + "article/shareT/" + a.getInt("id"));
        }
        return d.put("shareType", share.getInt("shareType")).putOpt("appSecrets", shareKeys ? share.getJSONObject("appSecrets") : null);
    }

    /** Grants the timed reward when the user's next time has passed; data is always present. */
    private JSONObject reward(JSONObject user) throws JSONException {
        long now = System.currentTimeMillis();
        if (user == null) {
            return rewardAnswer(-1, "请先登录", 0, "", now);
        }
        String openid = user.getString("openid");
        Long next = nextReward.get(openid);
        if (next != null && now < next) {
            return rewardAnswer(-2, "时段奖励还未到时间", 0, "", next);
        }
        int amount = data.getInt("rewardAmount");
        user.put("amount", user.getInt("amount") + amount).put("sumAmount", user.getInt("sumAmount") + amount);
        nextReward.put(openid, now + rewardPeriod);
        return rewardAnswer(0, "", amount, String.format("恭喜获得时段奖励%.2f元", amount / 100.0), now + rewardPeriod);
    }

    private JSONObject rewardAnswer(int status, String msg, int amount, String hint, long next) throws JSONException {
        return new JSONObject().put("status", status).put("msgContent", msg).put("data", new JSONObject()
                .put("amount", amount).put("hint", hint)
                .put("next", new SimpleDateFormat("HH:mm:ss").format(new Date(next))).put("next_stamp", next));
    }

    private static JSONObject ok(Object d) throws JSONException {
        JSONObject o = new JSONObject().put("status", 0).put("msgContent", "").put("msg", "");
        return d == null ? o : o.put("data", d);
    }

    private static JSONObject error(int status, String msg) throws JSONException {
        return new JSONObject().put("status", status).put("msgContent", msg).put("msg", msg);
    }

    /**
     * The app's sign: every param but sign, sorted by key, "k=v" joined by "&", then "&key=" and the
     * key (YOUR_API_KEY for app/news/list, else YOUR_SIGN_KEY), lower-case hex MD5. The loopj callers
     * build their strings by hand in the same sorted form.
     */
    private static boolean signOk(String api, Map<String, String> p) {
        String sign = p.get("sign");
        if (sign == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("sign")) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("key=").append(api.equals("app/news/list") ? API_KEY : SIGN_KEY);
        return md5(sb.toString()).equals(sign);
    }

    // ---- helpers ----

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** JSON text with every non-ASCII char as \\uXXXX, so any reader charset gets it right. */
    private static String ascii(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                b.append(c);
            } else {
                b.append(String.format("\\u%04x", (int) c));
            }
        }
        return b.toString();
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        for (int y = 0; y < h; y++) {
            z.write(0);
            for (int x = 0; x < w; x++) {
                z.write(rgb >> 16);
                z.write(rgb >> 8);
                z.write(rgb);
            }
        }
        z.close();
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(body);
        d.writeInt(body.length);
        d.write(type.getBytes("US-ASCII"));
        d.write(body);
        d.writeInt((int) crc.getValue());
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }
}
