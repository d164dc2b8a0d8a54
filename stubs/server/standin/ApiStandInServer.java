/*
 * Stand-in for the app's API server (the real one can't be had here): a small HTTP server on
 * 127.0.0.1 (com.sun.net.httpserver) with in-memory users, sessions, verification codes, devices,
 * nodes, plans and trades, answering every endpoint ApiClient/ApiRepository call in the formats they
 * parse, plus the QR image path the payment dialog loads. Codes are "sent" by logging them to
 * System.out. Nothing here grants VIP except a trade marked paid through the test-only control
 * calls (markPaid / POST /_test/paid). Run alone: java standin.ApiStandInServer [port] (0 = free).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Every request goes through handle, which runs route while holding this object's monitor. The
 * maps and counters below are therefore touched by one request at a time. The synchronized control
 * methods lastCode and markPaid take the same monitor, and route can re-enter them because Java
 * monitors are reentrant.
 */
public final class ApiStandInServer {

    /** Derived as ApiCrypto/NodeCrypto derive it: each of the 32 masked bytes (as the app ships them) XOR 0x5a. */
    private static final byte[] MASKED_KEY = new byte[32];
    /**
     * MASKED_KEY is declared above this line, so the array already exists when deriveKey runs
     * during class initialisation. The resulting 32-byte AES key is shared by encrypt and decrypt
     * for both directions of traffic.
     */
    private static final SecretKeySpec KEY = deriveKey();
    /**
     * Checked only by admitDevice, so only email-code and password logins are limited. With
     * devices A, B and C listed, a login from D gets 401 while A is still admitted. The guest and
     * register paths add their device without this check.
     */
    static final int MAX_DEVICES = 3;
    /**
     * RESEND_MS is measured per address and purpose in sendCode. CODE_TTL_MS is measured in
     * codeMatches: a code sent at time t matches until just before t + 600000 ms.
     */
    static final long RESEND_MS = 60_000, CODE_TTL_MS = 10 * 60_000;
    /**
     * Used for vip_timer and create_timer in /users/me. For example, an Instant prints as
     * 2020-01-02T03:04:05.678Z, always in UTC with millisecond precision.
     */
    private static final DateTimeFormatter UTC =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /**
     * The record's field order is (value, label, price, days). The first field is the display
     * name, and the second is the key that pay matches against the client's "label", such as
     * "month".
     */
    private static final List<Plan> PLANS = List.of(
            new Plan("月度会员", "month", "15.00", 30),
            new Plan("季度会员", "quarter", "40.00", 90),
            new Plan("年度会员", "year", "128.00", 365));
    /** Country tag and region of each node; the home screen counts the 欧洲 and 美国 regions. */
    private static final String[][] NODES = {{"JP", "亚洲"}, {"JP", "亚洲"}, {"HK", "亚洲"},
            {"DE", "欧洲"}, {"US", "美国"}};

    /**
     * price stays a decimal string, so products and pay can build exact BigDecimals from it
     * without float rounding.
     */
    record Plan(String value, String label, String price, int days) {}
    /**
     * uuid is the key in users and the value stored in sessions and in trades. Emails are stored
     * lower-cased, phones as sent. passwordHash stays null for guest accounts, so password login
     * and changePassword always fail for them.
     */
    static final class User {
        String uuid, username, email, phone, passwordHash, registerDevice;
        Instant created = Instant.now(), vipUntil;
        boolean freeVipClaimed;
        final List<String> loginDevices = new ArrayList<>();
    }
    /**
     * sentAt is in epoch milliseconds and is compared with CODE_TTL_MS.
     */
    record Code(String code, long sentAt) {}
    /**
     * money, label and days are copied from the plan when the trade is created. paid goes from
     * false to true only, in markPaid.
     */
    static final class Trade {
        String tradeNo, orderNo, userUuid, money, label;
        int days;
        boolean paid;
    }
    /**
     * For JSON replies, status is both the HTTP status and the envelope's code. An empty body is
     * sent with no content length so that no chunked body follows.
     */
    record Reply(int status, String type, byte[] body) {}

    /**
     * serializeNulls makes unset email, phone or register_device appear as JSON null in /users/me.
     * Without disableHtmlEscaping, Gson would escape characters such as '=' and '<' inside
     * strings.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /**
     * Source of verification codes, session tokens and trade-number suffixes.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by uuid. Insertion order means find returns the earliest-created user when several
     * could match.
     */
    private final Map<String, User> users = new LinkedHashMap<>();
    /**
     * guestByDevice maps a device id to a guest's uuid, so repeated guest calls from one device
     * reuse the same account. sessions maps a bearer token to a uuid.
     */
    private final Map<String, String> guestByDevice = new HashMap<>(), sessions = new HashMap<>();
    /**
     * Keyed by normalised address only, so a newer code for any purpose replaces the older one for
     * that address.
     */
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Long> lastSend = new HashMap<>();
    /**
     * Keyed by trade number, read by payQuery, payPage and markPaid.
     */
    private final Map<String, Trade> trades = new LinkedHashMap<>();
    private final HttpServer server;
    /**
     * Worker threads are daemons so they never keep the JVM alive by themselves; main instead
     * blocks forever on join.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api-stand-in");
        t.setDaemon(true);
        return t;
    });
    /**
     * Incremented for every new user, guests included, so usernames come out as 10000001, 10000002
     * and so on.
     */
    private int nextUsername = 10_000_001;

    /**
     * Binds to the loopback interface only. Port 0 makes the OS pick a free port, which port()
     * then reports, and backlog 0 means the system default. The single "/" context sends every
     * path to handle.
     */
    private ApiStandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /**
     * allowPatch runs before the server starts. It edits a static array of the JDK's
     * HttpURLConnection, so the effect reaches every client in this JVM.
     */
    public static ApiStandInServer start(int port) throws IOException {
        allowPatch();
        return new ApiStandInServer(port);
    }

    /**
     * Android's HttpURLConnection sends PATCH (PATCH /users/claimVip); the JDK's, which the app uses under
     * Robolectric, refuses it. This lets the JDK's accept it too (needs --add-opens java.base/java.net).
     */
    static void allowPatch() {
        try {
            // The JDK keeps the method names its HttpURLConnection accepts in this private static
            // array.
            java.lang.reflect.Field field = java.net.HttpURLConnection.class.getDeclaredField("methods");
            field.setAccessible(true);
            String[] methods = (String[]) field.get(null);
            // The array is patched in place: TRACE's slot becomes PATCH, so TRACE is refused
            // afterwards. A second call finds no TRACE left and changes nothing.
            for (int i = 0; i < methods.length; i++) if (methods[i].equals("TRACE")) methods[i] = "PATCH";
        } catch (ReflectiveOperationException | RuntimeException e) {
            // When module access is denied, the reflection fails with a RuntimeException and is
            // only logged. Clients can still send POST with X-HTTP-Method-Override, which route
            // honours.
            System.out.println("PATCH stays refused by this JVM: " + e);
        }
    }

    /**
     * Written by worker threads outside the lock and read by another thread, hence volatile. It
     * starts at 0, so quietMillis is huge until the first request arrives.
     */
    private volatile long lastRequest;

    /** Milliseconds since the last request arrived (tests wait for the app's background calls to settle). */
    public long quietMillis() {
        // For example, if the last request came 1500 ms ago, this returns 1500.
        return System.currentTimeMillis() - lastRequest;
    }

    public int port() {
        // Reports the port actually bound, which is what matters after starting with port 0.
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        // Also used by pay to build the pay-page link handed to the client.
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        // stop(0) does not wait for exchanges in progress, and shutdownNow interrupts the worker
        // threads.
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        // A non-numeric argument fails here with NumberFormatException.
        ApiStandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API stand-in listening on " + s.baseUrl() + " (port " + s.port() + ")");
        // A thread joining itself never returns, which keeps main alive while the daemon workers
        // serve requests.
        Thread.currentThread().join();
    }

    // ── test-only control calls ────────────────────────────────────────────

    /** The last code "sent" to an email address or phone number, or null. */
    public synchronized String lastCode(String address) {
        Code c = codes.get(norm(address));
        return c == null ? null : c.code;
    }

    /** Marks a trade paid and extends its user's vip_timer by the plan's days (once). */
    public synchronized boolean markPaid(String tradeNo) {
        // Unknown trade numbers give false; the POST /_test/paid route turns that into 404.
        Trade t = trades.get(tradeNo);
        if (t == null) return false;
        // Checking paid makes the call idempotent: a second call still returns true but adds no
        // more days.
        if (!t.paid) {
            t.paid = true;
            User u = users.get(t.userUuid);
            // Time stacks on an unexpired VIP; otherwise it counts from now. For example, with 10
            // days left, a 30-day plan ends 40 days from now.
            Instant from = u.vipUntil != null && u.vipUntil.isAfter(Instant.now()) ? u.vipUntil : Instant.now();
            u.vipUntil = from.plus(Duration.ofDays(t.days));
        }
        return true;
    }

    // ── dispatch ───────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        // Stamped before the body is read or the lock is taken, so even a request that is still
        // waiting counts as activity.
        lastRequest = System.currentTimeMillis();
        Reply r;
        try {
            // The body is read outside the lock so that a slow upload does not hold up other
            // requests.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                r = route(ex, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from route, including a SealedHandler's, becomes this JSON reply with
            // HTTP 500.
            r = plain(500, "服务器错误", null);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        // A length of -1 means no body, whereas 0 would ask for a chunked body. plain always
        // produces a body; only another Reply could be empty.
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        ex.getResponseBody().write(r.body);
        ex.close();
    }

    private Reply route(HttpExchange ex, String body) throws Exception {
        String method = ex.getRequestMethod();
        // The JDK's HttpURLConnection refuses PATCH, so a POST may name its method in this header.
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        // The override replaces any method and is upper-cased, so a POST with "patch" is
        // dispatched as PATCH /users/claimVip.
        if (override != null) method = override.toUpperCase();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        // The key must match exactly, trailing slash included: "GET /nodes" falls through to the
        // 404 default, while "GET /nodes/" does not.
        switch (method + " " + path) {
            // The device comes from the "device" header, or from X-Device when that header is
            // absent.
            case "POST /users/guest": return guest(header(ex, "device"));
            case "GET /users/me": return me(ex);
            case "POST /code/sendVerifyCode": return sendVerifyCode(json(body));
            // The sealed routes decrypt the body's "data" first and answer in sealedReply's
            // encrypted envelope.
            case "POST /users/send-email-code": return sealed(body, r -> sendCode(str(r, "email"), "email", true, true));
            case "POST /users/send-phone-code": return sealed(body, r -> sendCode(str(r, "phone"), "phone", false, true));
            case "POST /users/login/email": return loginByEmail(json(body), header(ex, "device"));
            case "POST /users/register/email": return sealed(body, r -> register(r, "email"));
            case "POST /users/register/phone": return sealed(body, r -> register(r, "phone"));
            case "POST /users/login": return sealed(body, this::passwordLogin);
            // auth returns null for a missing or unknown token, and each handler answers that null
            // with 401.
            case "POST /bound/email": return bindEmail(auth(ex), json(body));
            case "POST /users/bind-phone": return sealed(body, r -> bindPhone(auth(ex), r));
            case "POST /users/change-password": return sealed(body, r -> changePassword(auth(ex), r));
            case "POST /users/logout": return sealed(body, r -> logout(ex, r));
            case "PATCH /users/claimVip": return claimVip(auth(ex));
            // The device to remove comes from the JSON body; the caller's own device comes from
            // the header.
            case "POST /bound/lift": return lift(auth(ex), json(body), header(ex, "device"));
            case "GET /nodes/": return nodes(auth(ex));
            case "GET /product/": return products();
            case "POST /pays/": return pay(auth(ex), json(body));
            case "GET /pays/query": return payQuery(auth(ex), query.getOrDefault("trade_no", ""));
            case "GET /pays/page": return payPage(query.getOrDefault("trade_no", ""));
            case "GET /v1/create-qr-code/": return qr(query.getOrDefault("data", ""), query.getOrDefault("size", "220x220"));
            case "GET /_test/code": {
                String c = lastCode(query.getOrDefault("address", ""));
                // A missing code gives 404. Otherwise the "code" key from obj overwrites the
                // numeric code in plain's JSON, so the body carries the code while the HTTP status
                // stays 200.
                return c == null ? plain(404, "no code", null) : plain(200, "ok", obj("code", c));
            }
            // Shares markPaid's lock and logic, so paying twice over HTTP also extends VIP only
            // once.
            case "POST /_test/paid": return markPaid(query.getOrDefault("trade_no", "")) ? plain(200, "ok", null) : plain(404, "no such trade", null);
            default: return plain(404, "not found", null);
        }
    }

    // ── users and sessions ─────────────────────────────────────────────────

    private Reply guest(String device) {
        if (device.isEmpty()) return plain(400, "缺少设备ID", null);
        // A device with no guest yet gives a null uuid. Looking that up in the map returns null,
        // which leads to creating one.
        User u = users.get(guestByDevice.get(device));
        if (u == null) {
            u = newUser(device);
            guestByDevice.put(device, u.uuid);
        }
        // Guests are added without the MAX_DEVICES check.
        if (!u.loginDevices.contains(device)) u.loginDevices.add(device);
        return plain(200, "success", loginData(u, device));
    }

    private Reply me(HttpExchange ex) {
        String h = header(ex, "Authorization");
        // A missing or blank token gives 401 and an unknown token gives 410. auth, used elsewhere,
        // cannot tell these two cases apart.
        if (!h.startsWith("Bearer ") || h.substring(7).isBlank()) return plain(401, "未登录", null);
        User u = users.get(sessions.get(h.substring(7).trim()));
        if (u == null) return plain(410, "登录已失效", null);
        JsonObject d = new JsonObject();
        d.addProperty("uuid", u.uuid);
        d.addProperty("username", u.username);
        d.addProperty("email", u.email);
        d.addProperty("phone", u.phone);
        d.addProperty("is_bind", u.email != null || u.phone != null);
        d.addProperty("vip_timer", u.vipUntil == null ? "" : UTC.format(u.vipUntil));
        d.addProperty("create_timer", UTC.format(u.created));
        d.addProperty("already_free_vip", u.freeVipClaimed);
        JsonArray devices = new JsonArray();
        u.loginDevices.forEach(devices::add);
        d.add("login_device", devices);
        d.addProperty("register_device", u.registerDevice);
        return plain(200, "success", obj("data", d));
    }

    private Reply loginByEmail(JsonObject r, String device) {
        String email = str(r, "email"), code = str(r, "code");
        // Here an empty device is rejected. Password login, by contrast, admits an empty device
        // without recording it.
        if (device.isEmpty() || !isEmail(email)) return plain(400, "参数错误", null);
        // The code is checked before the account lookup. A matching code is not removed, so it
        // keeps working until it expires or is replaced.
        if (!codeMatches(email, code)) return plain(404, "验证码错误", null);
        // find matches email, phone or username, so an email bound to a phone-registered account
        // also logs in.
        User u = find(email);
        if (u == null) return plain(410, "账号不存在", null);
        if (!admitDevice(u, device)) return plain(401, "登录设备已达上限", null);
        return plain(200, "success", loginData(u, device));
    }

    private Reply passwordLogin(JsonObject r) {
        String device = str(r, "device");
        // The "username" field may hold an email, a phone number or a username.
        User u = find(str(r, "username"));
        if (u == null) return sealedReply(410, "账号不存在", null);
        // The stored hash is recomputed from the uuid and the client's value, so the same password
        // gives different hashes for different users.
        if (u.passwordHash == null || !u.passwordHash.equals(hash(u, str(r, "password"))))
            return sealedReply(400, "账号或密码错误", null);
        if (!admitDevice(u, device)) return sealedReply(401, "登录设备已达上限", null);
        return sealedReply(200, "success", loginData(u, device));
    }

    private Reply register(JsonObject r, String kind) {
        String address = str(r, kind), code = str(r, "code"), password = str(r, "password"), device = str(r, "device");
        // Only the trimmed address's format and a non-empty password are checked here; the code
        // check comes next.
        if (!(kind.equals("email") ? isEmail(address) : isPhone(address)) || password.isEmpty())
            return sealedReply(400, "参数错误", null);
        if (!codeMatches(address, code)) return sealedReply(404, "验证码错误", null);
        // Any existing user holding this address as email, phone or username gives 409.
        if (find(address) != null) return sealedReply(409, "该账号已注册", null);
        // The device is recorded as register_device even when it is empty.
        User u = newUser(device);
        // Emails are lower-cased to match find's normalised comparison. Phones keep their digits
        // and optional '+', which lower-casing leaves unchanged.
        if (kind.equals("email")) u.email = norm(address); else u.phone = address;
        u.passwordHash = hash(u, password);
        // A new user has no devices yet, so no limit check is needed.
        if (!device.isEmpty()) u.loginDevices.add(device);
        return sealedReply(200, "success", loginData(u, device));
    }

    private Reply bindEmail(User u, JsonObject r) {
        if (u == null) return plain(401, "未登录", null);
        String email = str(r, "email");
        if (!isEmail(email)) return plain(400, "邮箱格式错误", null);
        if (!codeMatches(email, str(r, "code"))) return plain(404, "验证码错误", null);
        User owner = find(email);
        // Rebinding the caller's own email is allowed. The previous email is simply replaced and
        // not kept elsewhere.
        if (owner != null && owner != u) return plain(409, "该邮箱已被其他账号绑定", null);
        u.email = norm(email);
        return plain(200, "绑定成功", null);
    }

    private Reply bindPhone(User u, JsonObject r) {
        if (u == null) return sealedReply(401, "未登录", null);
        String phone = str(r, "phone");
        if (!isPhone(phone)) return sealedReply(400, "手机号格式错误", null);
        if (!codeMatches(phone, str(r, "code"))) return sealedReply(404, "验证码错误", null);
        User owner = find(phone);
        if (owner != null && owner != u) return sealedReply(409, "该手机号已被其他账号绑定", null);
        // The phone is stored as sent, without norm, like in register.
        u.phone = phone;
        return sealedReply(200, "绑定成功", null);
    }

    private Reply changePassword(User u, JsonObject r) {
        if (u == null) return sealedReply(401, "未登录", null);
        // The empty-password check comes first, so an empty new password is reported even when the
        // old one is wrong.
        if (str(r, "newPassword").isEmpty()) return sealedReply(400, "新密码不能为空", null);
        if (u.passwordHash == null || !u.passwordHash.equals(hash(u, str(r, "oldPassword"))))
            return sealedReply(400, "原密码错误", null);
        // Sessions already open keep working after the change.
        u.passwordHash = hash(u, str(r, "newPassword"));
        return sealedReply(200, "修改成功", null);
    }

    private Reply logout(HttpExchange ex, JsonObject r) {
        User u = auth(ex);
        if (u == null) return sealedReply(401, "未登录", null);
        // auth already proved the header starts with "Bearer ". Only this token is removed, and
        // other sessions of the same user stay valid.
        sessions.remove(header(ex, "Authorization").substring(7).trim());
        // A body without "device" removes "", which is normally not in the list, so nothing
        // changes.
        u.loginDevices.remove(str(r, "device"));
        return sealedReply(200, "success", null);
    }

    private Reply claimVip(User u) {
        if (u == null) return plain(401, "未登录", null);
        // The flag is set once. A second claim gets 409, and nothing resets it.
        if (u.freeVipClaimed) return plain(409, "已领取过", null);
        u.freeVipClaimed = true; // recorded only: the claim itself grants nothing
        return plain(200, "success", null);
    }

    private Reply lift(User u, JsonObject r, String callerDevice) {
        if (u == null) return plain(401, "未登录", null);
        String device = str(r, "device");
        if (device.isEmpty()) return plain(400, "缺少设备ID", null);
        // A client cannot log out the device it is calling from.
        if (device.equals(callerDevice)) return plain(403, "无法移除当前设备", null);
        // List.remove returns false when the device is not listed, which is reported as 404.
        if (!u.loginDevices.remove(device)) return plain(404, "设备不在登录列表中", null);
        return plain(200, "下线成功", null);
    }

    // ── verification codes ─────────────────────────────────────────────────

    private Reply sendVerifyCode(JsonObject r) {
        String type = str(r, "code_type");
        // Only "login" and "bound" are accepted. They become the purpose in lastSend's key,
        // whereas the sealed routes use "email" and "phone".
        if (!type.equals("login") && !type.equals("bound")) return plain(400, "code_type 错误", null);
        // This route only ever sends to email addresses, with a plain reply.
        return sendCode(str(r, "email"), type, true, false);
    }

    /** Makes, stores and logs a 6-digit code; one send per address and purpose per RESEND_MS. */
    private Reply sendCode(String address, String purpose, boolean email, boolean sealed) {
        if (!(email ? isEmail(address) : isPhone(address)))
            return sealed ? sealedReply(400, "地址格式错误", null) : plain(400, "地址格式错误", null);
        long now = System.currentTimeMillis();
        // Each purpose has its own resend window, but all purposes store into the same codes
        // entry.
        String key = norm(address) + "|" + purpose;
        Long last = lastSend.get(key);
        // For example, a send at t=0 followed by a retry at 59999 ms gives 429, while a retry at
        // 60000 ms is accepted.
        if (last != null && now - last < RESEND_MS)
            return sealed ? sealedReply(429, "已达到发送上限", null) : plain(429, "已达到发送上限", null);
        // Rejected attempts do not move the window; only accepted sends are stamped.
        lastSend.put(key, now);
        // The code lies in 0 to 999999 and is zero-padded to six digits, so 42 becomes "000042".
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(norm(address), new Code(code, now));
        System.out.println("[api stand-in] " + purpose + " code for " + address + ": " + code);
        return sealed ? sealedReply(200, "发送成功", null) : plain(200, "发送成功", null);
    }

    /** A code stays valid for CODE_TTL_MS, until a newer one is sent to the same address. */
    private boolean codeMatches(String address, String code) {
        Code c = codes.get(norm(address));
        // An empty code never matches, even though codes.get would find an entry.
        return c != null && !code.isEmpty() && c.code.equals(code) && System.currentTimeMillis() - c.sentAt < CODE_TTL_MS;
    }

    // ── nodes, plans, payments, QR ─────────────────────────────────────────

    private Reply nodes(User u) {
        // Unlike the other 401 replies, this one also carries "data": "".
        if (u == null) return plain(401, "未登录", obj("data", ""));
        JsonArray list = new JsonArray();
        for (int i = 0; i < NODES.length; i++) {
            // Node i listens on port 20001 + i and has id i + 1, so the third node is id 3 on port
            // 20003.
            int port = 20001 + i;
            JsonObject n = new JsonObject();
            n.addProperty("id", i + 1);
            n.addProperty("url", "vless://" + u.uuid + "@127.0.0.1:" + port
                    + "?encryption=none&security=none&type=tcp#" + NODES[i][0] + "-" + (i + 1));
            n.addProperty("region", NODES[i][1]);
            n.addProperty("host", "127.0.0.1");
            n.addProperty("port", port);
            n.addProperty("tag", NODES[i][0]);
            list.add(n);
        }
        // The node list is encrypted even though the request was a plain GET.
        return sealedReply(200, "success", list);
    }

    private Reply products() {
        JsonArray list = new JsonArray();
        for (Plan p : PLANS) {
            JsonObject o = new JsonObject();
            o.addProperty("value", p.value);
            o.addProperty("label", p.label);
            o.addProperty("price", new BigDecimal(p.price));
            o.addProperty("days", p.days);
            // The price per day is rounded half-up to cents: 15.00/30 gives 0.50, 40.00/90 gives
            // 0.44 and 128.00/365 gives 0.35.
            o.addProperty("average", new BigDecimal(p.price).divide(BigDecimal.valueOf(p.days), 2, java.math.RoundingMode.HALF_UP));
            list.add(o);
        }
        // No login is required to list plans.
        return plain(200, "success", obj("data", list));
    }

    /** wxpay answers a QR code, alipay a pay-page URL; both lead to the same stand-in page. */
    private Reply pay(User u, JsonObject r) {
        if (u == null) return plain(401, "未登录", null);
        String type = str(r, "pay_type"), label = str(r, "label"), money = str(r, "money");
        Plan plan = PLANS.stream().filter(p -> p.label.equals(label)).findFirst().orElse(null);
        if (plan == null) return plain(400, "套餐不存在", null);
        if (!type.equals("wxpay") && !type.equals("alipay")) return plain(400, "不支持的支付方式", null);
        // The regex admits only unsigned decimals, so "-15" and "1e1" fail. compareTo ignores
        // scale, so "15", "15.0" and "15.00" all match a 15.00 plan.
        if (!money.matches("\\d+(\\.\\d+)?") || new BigDecimal(money).compareTo(new BigDecimal(plan.price)) != 0)
            return plain(400, "金额不符", null);
        Trade t = new Trade();
        // The trade number is the UTC time to the second plus six random digits, 20 characters in
        // all.
        t.tradeNo = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC).format(Instant.now())
                + String.format("%06d", random.nextInt(1_000_000));
        t.orderNo = "O" + t.tradeNo;
        t.userUuid = u.uuid;
        t.money = plan.price;
        t.label = plan.label;
        t.days = plan.days;
        trades.put(t.tradeNo, t);
        // Either way the link points at payPage on this server.
        String page = baseUrl() + "/pays/page?trade_no=" + t.tradeNo;
        JsonObject d = new JsonObject();
        d.addProperty("trade_no", t.tradeNo);
        d.addProperty("order_no", t.orderNo);
        // alipay receives the link in payurl and wxpay in qrcode; the other field stays empty.
        d.addProperty("payurl", type.equals("alipay") ? page : "");
        d.addProperty("qrcode", type.equals("wxpay") ? page : "");
        d.addProperty("urlscheme", "");
        JsonObject extra = obj("data", d);
        // The top-level "status" sits beside "data" in the JSON, not inside it.
        extra.addProperty("status", "unpaid");
        return plain(200, "success", extra);
    }

    private Reply payQuery(User u, String tradeNo) {
        if (u == null) return plain(401, "未登录", null);
        Trade t = trades.get(tradeNo);
        // Another user's trade is reported exactly like a missing one.
        if (t == null || !t.userUuid.equals(u.uuid)) return plain(404, "订单不存在", null);
        // An unpaid trade answers HTTP 202 with status "unpaid", and a paid one 200 with "paid".
        return t.paid ? plain(200, "支付成功", obj("status", "paid")) : plain(202, "订单未支付", obj("status", "unpaid"));
    }

    private Reply payPage(String tradeNo) {
        // This page needs no login; the trade number alone selects it.
        Trade t = trades.get(tradeNo);
        if (t == null) return plain(404, "订单不存在", null);
        String html = "<html><body><h3>订单 " + t.tradeNo + "</h3><p>" + t.label + " ¥" + t.money + "</p><p>"
                + (t.paid ? "已支付" : "未支付") + "</p></body></html>";
        // HTML is built directly into a Reply, bypassing the JSON envelope.
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private Reply qr(String data, String size) throws Exception {
        if (data.isEmpty()) return plain(400, "data 为空", null);
        String[] wh = size.split("x");
        // A single number gives a square. Each side is clamped to 50–1000, and non-numbers become
        // 220, so "2000x30" yields 1000x50.
        int w = clamp(wh[0]), h = clamp(wh.length > 1 ? wh[1] : wh[0]);
        // The image below takes the matrix's own width and height, with a one-module quiet zone
        // around the code.
        BitMatrix m = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, w, h, Map.of(EncodeHintType.MARGIN, 1));
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private User newUser(String device) {
        User u = new User();
        u.uuid = UUID.randomUUID().toString();
        // The post-increment hands out the current number, then advances the counter.
        u.username = String.valueOf(nextUsername++);
        u.registerDevice = device;
        users.put(u.uuid, u);
        return u;
    }

    /** Adds the device to the user's login devices unless MAX_DEVICES others are already there. */
    private static boolean admitDevice(User u, String device) {
        // An empty device is admitted without being recorded, and a device already listed is
        // admitted again without a duplicate entry.
        if (device.isEmpty() || u.loginDevices.contains(device)) return true;
        if (u.loginDevices.size() >= MAX_DEVICES) return false;
        u.loginDevices.add(device);
        return true;
    }

    /** Opens a session and gives the LoginData fields the client reads. */
    private JsonObject loginData(User u, String device) {
        // 24 random bytes become a 48-character hex token.
        byte[] t = new byte[24];
        random.nextBytes(t);
        String token = HexFormat.of().formatHex(t);
        // Every login opens a new session; earlier tokens stay valid.
        sessions.put(token, u.uuid);
        // vipLevel is 1 only while vipUntil lies in the future. vipExpireAt is in epoch seconds,
        // or 0 when VIP was never set.
        boolean vip = u.vipUntil != null && u.vipUntil.isAfter(Instant.now());
        JsonObject o = new JsonObject();
        o.addProperty("encrypted_token", token);
        o.addProperty("userId", u.uuid);
        o.addProperty("nickname", u.username);
        o.addProperty("avatar", "");
        o.addProperty("vipExpireAt", u.vipUntil == null ? 0 : u.vipUntil.getEpochSecond());
        o.addProperty("vipLevel", vip ? 1 : 0);
        return o;
    }

    private User find(String account) {
        String a = norm(account);
        // An empty account never matches anyone.
        if (a.isEmpty()) return null;
        for (User u : users.values())
            if (a.equals(u.email) || a.equals(u.phone) || a.equals(u.username)) return u;
        return null;
    }

    private User auth(HttpExchange ex) {
        String h = header(ex, "Authorization");
        // An unknown token gives a null uuid, which gives a null user, as does a header without
        // "Bearer ".
        return h.startsWith("Bearer ") ? users.get(sessions.get(h.substring(7).trim())) : null;
    }

    /** SHA-256 over the user's uuid and the (already SHA-256 hex) password the client sends. */
    private static String hash(User u, String clientHash) {
        try {
            // The input is "uuid:clientHash" in UTF-8, and the digest is returned as lower-case
            // hex.
            byte[] d = MessageDigest.getInstance("SHA-256").digest((u.uuid + ":" + clientHash).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Allows handlers to throw checked exceptions, which then reach handle's 500 path.
     */
    interface SealedHandler { Reply handle(JsonObject request) throws Exception; }

    /** Encrypted request: {"data":"<base64url(iv + AES-CBC(json))>"}, the JSON carrying the client's device. */
    private Reply sealed(String body, SealedHandler h) throws Exception {
        JsonObject r;
        try {
            // A missing "data" field, bad base64, a too-short input, wrong padding or non-object
            // JSON all land in the catch below.
            r = JsonParser.parseString(decrypt(str(json(body), "data"))).getAsJsonObject();
        } catch (Exception e) {
            return sealedReply(400, "请求解密失败", null);
        }
        // Exceptions thrown by the handler itself are not caught here.
        return h.handle(r);
    }

    /** The {code,msg,data} envelope with AES data (empty data on errors). */
    private Reply sealedReply(int code, String msg, Object data) {
        // For example, the node list is serialised to JSON, encrypted and sent as the base64url
        // string in "data".
        return plain(code, msg, obj("data", data == null ? "" : encrypt(gson.toJson(data))));
    }

    /** Plain JSON {code,msg,...extra}, sent with the same HTTP status as its code. */
    private Reply plain(int code, String msg, JsonObject extra) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        // Extra keys are added after code and msg and replace them in the JSON, but never the HTTP
        // status.
        if (extra != null) extra.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return new Reply(code, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        // Strings become JSON strings and JsonElements are embedded as they are.
        o.add(key, gson.toJsonTree(value));
        return o;
    }

    private static JsonObject json(String body) {
        try {
            // A malformed or non-object body becomes an empty object, so every field then reads as
            // "".
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String key) {
        // Absent keys, nulls, arrays and objects give "". Numbers and booleans come back as their
        // string form, trimmed.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString().trim() : "";
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        // Only the "device" header has a fallback, to X-Device.
        if (v == null && name.equals("device")) v = ex.getRequestHeaders().getFirst("X-Device");
        return v == null ? "" : v.trim();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            // Pairs without '=' or with an empty name are skipped, and a later duplicate
            // overwrites an earlier one. URLDecoder turns '+' into a space.
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String norm(String address) {
        // Null becomes "", which never matches a code, a user or a send window.
        return address == null ? "" : address.trim().toLowerCase();
    }

    private static boolean isEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean isPhone(String s) {
        // An optional '+' followed by 6 to 15 digits, with no spaces or dashes.
        return s.matches("\\+?\\d{6,15}");
    }

    private static int clamp(String n) {
        try {
            // Out-of-range sizes are clamped rather than rejected: "10" gives 50 and "5000" gives
            // 1000.
            return Math.max(50, Math.min(1000, Integer.parseInt(n.trim())));
        } catch (NumberFormatException e) {
            return 220;
        }
    }

    private static SecretKeySpec deriveKey() {
        byte[] key = new byte[32];
        // Each key byte is the matching MASKED_KEY byte XOR 0x5a. Thirty-two bytes make an AES-256
        // key.
        for (int i = 0; i < 32; i++) key[i] = (byte) (MASKED_KEY[i] ^ 0x5a);
        return new SecretKeySpec(key, "AES");
    }

    static String encrypt(String plain) {
        try {
            byte[] iv = new byte[16];
            // A fresh random IV per message makes the same plaintext encrypt differently each
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The output is laid out as IV followed by ciphertext, which is the order decrypt
            // reads.
            byte[] all = new byte[16 + ct.length];
            System.arraycopy(iv, 0, all, 0, 16);
            System.arraycopy(ct, 0, all, 16, ct.length);
            // URL-safe base64 with no '=' padding.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(all);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String decrypt(String data) throws Exception {
        // Java's URL decoder accepts input without padding, so encrypt's output decodes directly.
        byte[] all = Base64.getUrlDecoder().decode(data.trim());
        // There must be a 16-byte IV plus at least one 16-byte block, since PKCS5 padding never
        // produces less.
        if (all.length < 32) throw new IllegalArgumentException("ciphertext too short");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is read from the first 16 bytes.
        c.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(all, 0, 16));
        // Only the bytes after the IV are decrypted. A wrong key or altered data usually fails the
        // padding check and throws.
        return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }
}
