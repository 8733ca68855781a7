// Stand-in for the lease back end (https://api.rental.example/api/?service=Name): JSON parameters
// in, {"ret":200,"msg":"","data":{"code":0,"msg":"","info":...}} out. One handler per service the
// app calls, each working on in-memory state seeded from stubs/data/lease_seed.json (reset()
// reloads it). Also plays the SMS gateway (codes printed as "SMS to <mobile>: <code>", readable
// through lastCode) and the OCR service behind Idcard.CertificationFromAli, and serves the update
// APK under /files/.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubs.server.Json.Row;

import javax.imageio.ImageIO;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static stubs.server.Json.map;

public class LeaseServer {
    private static final DateTimeFormatter TF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String FOREVER = "2099-12-31 23:59:59";
    private static final long CODE_TTL_MS = 5 * 60 * 1000L;
    private static final SecureRandom RND = new SecureRandom();
    /** The SMS outbox: the last code sent to each mobile. */
    private static final Map<String, String> OUTBOX = new ConcurrentHashMap<>();

    /** The shape of lease_seed.json. */
    private static final class Seed {
        List<Row> users, brands, houses, locks, grants, logs, messages;
        Row version, card;
    }

    private final Map<String, Function<Row, Row>> handlers = new HashMap<>();
    private final Map<String, Object[]> codes = new HashMap<>(); // mobile -> {code, expiry millis}
    private final byte[] apk = fakeApk();
    private HttpServer server;
    private Seed db;
    private long nextId;

    public LeaseServer() {
        reset();
        handlers.put("SafetyCode.SendVerifyCode", this::sendVerifyCode);
        handlers.put("SafetyCode.CheckModify", this::checkModify);
        handlers.put("User.GetUserByThirdOpenId", this::getUserByThirdOpenId);
        handlers.put("User.BindMobile", this::bindMobile);
        handlers.put("User.GetUserById", this::getUserById);
        handlers.put("User.UpdateUserAvatar", this::updateUserAvatar);
        handlers.put("Idcard.VerifyIdentity", this::verifyIdentity);
        handlers.put("Idcard.CertificationFromAli", this::certificationFromAli);
        handlers.put("Common.GetVersion", this::getVersion);
        handlers.put("Common.GetUploadToken", p -> ok(UploadServer.token(3600)));
        handlers.put("House.GetHouseBrand", this::getHouseBrand);
        handlers.put("Lock.GetHasLockBuilding", this::getHasLockBuilding);
        handlers.put("Lock.GetHasLockBuildingForAuth", this::getHasLockBuildingForAuth);
        handlers.put("Lock.GetAllLocks", this::getAllLocks);
        handlers.put("Lock.GetAllLocksAndBuildings", this::getAllLocksAndBuildings);
        handlers.put("Lock.getAllLocksForAuth", this::getAllLocksForAuth);
        handlers.put("Lock.OpenLock", this::openLock);
        handlers.put("Lock.SendPasswd", this::sendPasswd);
        handlers.put("Lock.UserSetPassword", this::userSetPassword);
        handlers.put("Lock.SetGrantee", this::setGrantee);
        handlers.put("Lock.SetPassword", this::setPassword);
        handlers.put("Lock.UpdateGrantee", this::updateGrantee);
        handlers.put("Lock.GetAuthList", this::getAuthList);
        handlers.put("Lock.freezeAuth", this::freezeAuth);
        handlers.put("Lock.StopDoor", p -> contractFlag(p, "stop_auth"));
        handlers.put("Lock.freezeDoor", p -> contractFlag(p, "freeze"));
        handlers.put("Lock.DelAuthById", this::delAuthById);
        handlers.put("Lock.GetLog", this::getLog);
        handlers.put("Message.MessageList", this::messageList);
        handlers.put("Message.ReadMessage", this::readMessage);
        handlers.put("Message.ConfirmMessage", p -> confirmMessage(p, false));
        handlers.put("Message.confirmOfflineMessage", p -> confirmMessage(p, true));
        handlers.put("Kejixia.GetHouseList", this::kejixiaHouseList);
        handlers.put("Kejixia.InitLock", this::kejixiaInitLock);
    }

    /** The last SMS code sent to mobile (null if none). */
    public static String lastCode(String mobile) {
        return OUTBOX.get(mobile);
    }

    /** The update record Common.GetVersion answers (version, version_code, ...); tests may change it. */
    public synchronized Map<String, Object> version() {
        return db.version;
    }

    /** The card the OCR stand-in reads off any image; a test may clear it (no card found). */
    public synchronized Map<String, Object> card() {
        return db.card;
    }

    /** Reloads the seed; forgets SMS codes. */
    public synchronized void reset() {
        db = Json.resource("lease_seed.json", Seed.class);
        nextId = 10001;
        codes.clear();
        OUTBOX.clear();
    }

    public synchronized LeaseServer start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/", this::api);
            server.createContext("/files/", this::file);
            Json.start(server, "lease-stub");
        }
        return this;
    }

    /** "http://127.0.0.1:PORT/api/", the value for the lease.api property. */
    public String baseUrl() {
        return root() + "api/";
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // ---- transport ----

    private void api(HttpExchange ex) throws IOException {
        String service = Json.query(ex).get("service");
        Function<Row, Row> h = service == null ? null : handlers.get(service);
        Row reply = map("ret", 404, "msg", "未知服务: " + service, "data", null);
        if (h != null) {
            try {
                Row p = Json.parse(new String(Json.body(ex), StandardCharsets.UTF_8));
                synchronized (this) {
                    reply = h.apply(p);
                }
            } catch (RuntimeException e) {
                reply = map("ret", 400, "msg", "请求错误: " + e, "data", null);
            }
        }
        Json.send(ex, 200, reply);
    }

    private void file(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().equals("/files/" + db.version.get("file"))) {
            Json.send(ex, 200, "application/vnd.android.package-archive", apk);
        } else {
            Json.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Row ok(Object info) {
        return err(0, "", info);
    }

    private static Row err(int code, String msg, Object info) {
        return map("ret", 200, "msg", "", "data", map("code", code, "msg", msg, "info", info));
    }

    // ---- state helpers ----

    private static Row find(List<Row> rows, String key, Object value) {
        List<Row> found = all(rows, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Rows whose key equals value: as text for a String value, else as a number. */
    private static List<Row> all(List<Row> rows, String key, Object value) {
        List<Row> out = new ArrayList<>();
        for (Row r : rows) {
            if (value instanceof String ? value.equals(r.str(key)) : r.num(key) == Json.num(value, -2)) {
                out.add(r);
            }
        }
        return out;
    }

    private Row user(long id) {
        return find(db.users, "user_id", id);
    }

    private Row houseOf(Row lock) {
        return find(db.houses, "id", lock.get("house_id"));
    }

    private static boolean isMobile(String s) {
        return s.matches("1\\d{10}");
    }

    private static LocalDateTime time(String s) {
        try {
            return s.length() <= 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s, TF);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String now() {
        return LocalDateTime.now().format(TF);
    }

    private static boolean inDates(Row r, String from, String to) {
        return r.str(from).compareTo(now()) <= 0 && now().compareTo(r.str(to)) <= 0;
    }

    private static List<Row> page(List<Row> rows, Row p) {
        int size = (int) (p.num("size") > 0 ? p.num("size") : 10);
        int from = (int) Math.min(rows.size(), (Math.max(1, p.num("page")) - 1) * size);
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    private static boolean isLandlord(Row u, Row h) {
        return u != null && h != null && h.num("landlord_id") == u.num("user_id");
    }

    private static boolean isTenant(Row u, Row h) {
        return u != null && h != null && h.num("tenant_id") == u.num("user_id")
                && inDates(h, "contract_start", "contract_end");
    }

    private Row contractGrant(Row lock) {
        for (Row g : all(db.grants, "lock_id", lock.get("id"))) {
            if (g.num("contract_id") > 0) {
                return g;
            }
        }
        return null;
    }

    /** u's phone grant on lock that is running now (not paused, in its dates). */
    private Row liveGrant(Row u, Row lock) {
        for (Row g : all(db.grants, "lock_id", lock.get("id"))) {
            if (u != null && g.num("auth_type") == 1 && g.num("contract_id") <= 0 && g.num("status") == 0
                    && g.num("freeze") <= 0 && g.str("mobile").equals(u.str("mobile")) && inDates(g, "start_date", "end_date")) {
                return g;
            }
        }
        return null;
    }

    /** Why u may not open lock, or null when allowed: landlord, tenant (unless frozen), live phone grant. */
    private String openRefusal(Row u, Row lock) {
        Row h = houseOf(lock);
        Row cg = contractGrant(lock);
        if (u == null) {
            return "请先登录";
        }
        if (isLandlord(u, h)) {
            return null;
        }
        if (isTenant(u, h)) {
            return cg != null && cg.num("freeze") > 0 ? "该房间已被房东锁定，无法开门" : null;
        }
        return liveGrant(u, lock) != null ? null : "您没有该门锁的开门权限";
    }

    /** Why u may not grant access to lock, or null when allowed: landlord, tenant (unless stopped). */
    private String grantRefusal(Row u, Row lock) {
        Row h = houseOf(lock);
        Row cg = contractGrant(lock);
        if (isLandlord(u, h)) {
            return null;
        }
        if (isTenant(u, h)) {
            return cg != null && cg.num("stop_auth") > 0 ? "您已被禁止为他人授权门禁" : null;
        }
        return "您没有该门锁的授权权限";
    }

    private List<Row> openableLocks(Row u, Row h) {
        List<Row> out = new ArrayList<>();
        for (Row lock : all(db.locks, "house_id", h.get("id"))) {
            if (isLandlord(u, h) || isTenant(u, h) || liveGrant(u, lock) != null) {
                out.add(lock);
            }
        }
        return out;
    }

    private static Row houseRow(Row h) {
        return map("id", h.get("id"), "house_name", h.get("house_name"), "address", h.get("address"),
                "house_img", h.get("house_img"), "brand_id", h.get("brand_id"), "house_brand_id", h.get("house_brand_id"),
                "landlord_id", h.get("landlord_id"), "contract_landId", h.get("landlord_id"),
                "contract_lessId", h.get("tenant_id"), "contract_id", h.get("contract_id"));
    }

    /** A code sent to mobile, not expired; used up when it matches. */
    private boolean checkCode(String mobile, String code) {
        Object[] c = codes.get(mobile);
        if (c == null || !c[0].equals(code) || (Long) c[1] < System.currentTimeMillis()) {
            return false;
        }
        codes.remove(mobile);
        return true;
    }

    // ---- SafetyCode / User / Idcard / Common / House ----

    private Row sendVerifyCode(Row p) {
        String mobile = p.str("mobile");
        if (!isMobile(mobile)) {
            return err(1, "手机号码格式不正确", false);
        }
        String code = String.format("%06d", RND.nextInt(1000000));
        codes.put(mobile, new Object[]{code, System.currentTimeMillis() + CODE_TTL_MS});
        OUTBOX.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return ok(true);
    }

    /** Forgotten gesture: the code sent to the user's mobile and the last 4 characters of the ID number. */
    private Row checkModify(Row p) {
        String mobile = p.str("mobile");
        Row u = p.num("id") > 0 ? user(p.num("id")) : find(db.users, "mobile", mobile);
        String digits = p.str("cardnum").toUpperCase();
        if (u == null || !mobile.equals(u.str("mobile"))) {
            return err(1, "手机号码与账号不符", false);
        }
        if (digits.length() != 4 || !u.str("cardno").toUpperCase().endsWith(digits)) {
            return err(2, "证件后四位不正确", false);
        }
        return checkCode(mobile, p.str("verifyCode")) ? ok(true) : err(3, "验证码错误或已过期", false);
    }

    private Row getUserByThirdOpenId(Row p) {
        Row u = p.str("openId").isEmpty() ? null : find(db.users, "openid", p.str("openId"));
        return u == null ? err(1, "用户不存在，请绑定手机号", null) : ok(new Row(u));
    }

    /** The user with that mobile (made when new) gets the WeChat openid. */
    private Row bindMobile(Row p) {
        String mobile = p.str("mobile");
        String openid = p.str("openId");
        if (!isMobile(mobile)) {
            return err(1, "手机号码格式不正确", null);
        }
        if (openid.isEmpty() || "null".equals(openid)) {
            return err(2, "缺少微信授权信息", null);
        }
        if (!checkCode(mobile, p.str("verifyCode"))) {
            return err(3, "验证码错误或已过期", null);
        }
        for (Row other : all(db.users, "openid", openid)) {
            other.put("openid", "");
        }
        Row u = find(db.users, "mobile", mobile);
        if (u == null) {
            u = map("user_id", nextId++, "username", mobile, "nickname", p.str("nickname"), "name", "",
                    "mobile", mobile, "openid", "", "cardno", "", "namestate", 0L, "is_lock_admin", 0L,
                    "avatar", "", "wx_avatar", p.str("avatar"));
            db.users.add(u);
        }
        u.put("openid", openid);
        return ok(new Row(u));
    }

    private Row getUserById(Row p) {
        Row u = user(p.num("userId"));
        return u == null ? err(1, "用户不存在", null) : ok(new Row(u));
    }

    /** The app reads this reply's "data" as a boolean and shows the top-level msg. */
    private Row updateUserAvatar(Row p) {
        Row u = user(p.num("userId"));
        if (u == null || (p.str("avatar").isEmpty() && p.str("nickname").isEmpty())) {
            return map("ret", 200, "msg", u == null ? "用户不存在" : "没有要更新的信息", "data", false);
        }
        for (String key : new String[]{"avatar", "nickname"}) {
            if (!p.str(key).isEmpty()) {
                u.put(key, p.str(key));
            }
        }
        return map("ret", 200, "msg", "", "data", true);
    }

    /** GB 11643: 17 digits, then the check character of their weighted sum. */
    static boolean validIdNumber(String id) {
        if (!id.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private Row verifyIdentity(Row p) {
        Row u = user(p.num("userId"));
        String name = p.str("realName");
        String id = p.str("idCardNumber").toUpperCase();
        if (u == null || name.isEmpty()) {
            return err(1, u == null ? "用户不存在" : "请输入姓名", null);
        }
        if (!validIdNumber(id)) {
            return err(2, "身份证号码不正确", null);
        }
        u.put("name", name);
        u.put("cardno", id);
        u.put("namestate", 10L);
        return ok(map("namestate", 10, "name", name, "cardno", id));
    }

    /** OCR (Aliyun-style reply, outputs[0].outputValue.dataValue is JSON text): the seed's card for any image (none when cleared). */
    private Row certificationFromAli(Row p) {
        String image = p.str("image").replaceFirst("^data:[^,]*,", "").replaceAll("\\s", "");
        boolean isImage;
        try {
            byte[] bytes = (image.matches(".*[-_].*") ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(image);
            isImage = bytes.length > 0 && ImageIO.read(new ByteArrayInputStream(bytes)) != null;
        } catch (IOException | RuntimeException e) {
            isImage = false;
        }
        Row value = isImage && !db.card.isEmpty() ? map("success", true, "name", db.card.get("name"), "num", db.card.get("num")) : map("success", false);
        return ok(map("outputs", List.of(map("outputLabel", "ocr_id", "outputMulti", map(),
                "outputValue", map("dataType", 50, "dataValue", Json.GSON.toJson(value))))));
    }

    private Row getVersion(Row p) {
        Row v = new Row(db.version);
        v.put("url", root() + "files/" + v.remove("file"));
        return ok(v);
    }

    private Row getHouseBrand(Row p) {
        Row b = find(db.brands, "id", p.num("id"));
        return b == null ? err(1, "品牌不存在", null) : ok(new Row(b));
    }

    // ---- Lock: houses and locks ----

    private Row getHasLockBuilding(Row p) {
        List<Row> rows = new ArrayList<>();
        for (Row h : db.houses) {
            if (!openableLocks(user(p.num("id")), h).isEmpty()) {
                rows.add(houseRow(h));
            }
        }
        return ok(rows);
    }

    private Row getHasLockBuildingForAuth(Row p) {
        List<Row> rows = new ArrayList<>();
        for (Row h : db.houses) {
            Row u = user(p.num("id"));
            if ((isLandlord(u, h) || isTenant(u, h)) && !all(db.locks, "house_id", h.get("id")).isEmpty()) {
                rows.add(houseRow(h));
            }
        }
        return ok(rows);
    }

    private Row getAllLocks(Row p) {
        Row h = find(db.houses, "id", p.num("houseId"));
        List<Row> rows = new ArrayList<>();
        for (Row lock : h == null ? List.<Row>of() : openableLocks(user(p.num("id")), h)) {
            rows.add(map("lockId", lock.get("id"), "lockname", lock.get("name"),
                    "rssi_str", lock.get("signal"), "electric", lock.get("battery")));
        }
        return h == null ? err(1, "房源不存在", rows) : ok(rows);
    }

    private Row getAllLocksForAuth(Row p) {
        Row u = user(p.num("id"));
        Row h = find(db.houses, "id", p.num("houseId"));
        List<Row> rows = new ArrayList<>();
        for (Row lock : isLandlord(u, h) || isTenant(u, h) ? all(db.locks, "house_id", h.get("id")) : List.<Row>of()) {
            rows.add(map("id", lock.get("id"), "name", lock.get("name")));
        }
        return h == null ? err(1, "房源不存在", rows) : ok(rows);
    }

    /** Houses with the locks u can open, each with its term (contract, or the phone grant's). */
    private Row getAllLocksAndBuildings(Row p) {
        Row u = user(p.num("id"));
        List<Row> rows = new ArrayList<>();
        for (Row h : db.houses) {
            List<Row> lockRows = new ArrayList<>();
            for (Row lock : openableLocks(u, h)) {
                Row g = isLandlord(u, h) || isTenant(u, h) ? null : liveGrant(u, lock);
                String from = g == null ? h.str("contract_start") : g.str("start_date");
                String to = g == null ? h.str("contract_end") : g.str("end_date");
                lockRows.add(map("lockId", lock.get("id"), "lockname", lock.get("name"),
                        "starttime", from.substring(0, 10), "endtime", to.substring(0, 10)));
            }
            if (!lockRows.isEmpty()) {
                Row row = houseRow(h);
                row.put("locks", lockRows);
                rows.add(row);
            }
        }
        return ok(rows);
    }

    private Row openLock(Row p) {
        Row u = user(p.num("id"));
        Row lock = find(db.locks, "id", p.num("lockId"));
        String refusal = lock == null ? "门锁不存在" : openRefusal(u, lock);
        if (refusal != null) {
            return err(lock == null ? 1 : 2, refusal, false);
        }
        String who = u.str("name").isEmpty() ? u.str("nickname") : u.str("name");
        db.logs.add(map("id", nextId++, "lock_id", lock.get("id"), "name", who, "type", 0L, "gmt_create", now()));
        return ok(true);
    }

    /** A fresh 10-digit one-time password, for those who may open the lock or the landlord as lock admin. */
    private Row sendPasswd(Row p) {
        Row u = user(p.num("id"));
        Row lock = find(db.locks, "id", p.num("lockId"));
        String refusal = lock == null ? "门锁不存在" : openRefusal(u, lock);
        if (refusal != null && !(lock != null && isLandlord(u, houseOf(lock)) && u.num("is_lock_admin") == 1)) {
            return err(lock == null ? 1 : 2, refusal, "");
        }
        StringBuilder pwd = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            pwd.append(RND.nextInt(10));
        }
        lock.put("dynamic_password", pwd.toString());
        return ok(pwd.toString());
    }

    private Row userSetPassword(Row p) {
        Row u = user(p.num("id"));
        Row lock = find(db.locks, "id", p.num("lockId"));
        if (!p.str("password").matches("\\d{10}")) {
            return err(1, "密码必须是10位数字", false);
        }
        if (lock == null || !(isLandlord(u, houseOf(lock)) || isTenant(u, houseOf(lock)))) {
            return err(2, lock == null ? "门锁不存在" : "您没有设置该门锁密码的权限", false);
        }
        lock.put("password", p.str("password"));
        return ok(true);
    }

    // ---- Lock: grants ----

    /** The locks of p's "locks" ids, each one u may grant; else null with the reason in refusal[0]. */
    private List<Row> grantLocks(Row p, Row u, String[] refusal) {
        List<Row> out = new ArrayList<>();
        for (Object id : p.get("locks") instanceof List ? (List<?>) p.get("locks") : List.of()) {
            Row lock = find(db.locks, "id", id);
            refusal[0] = lock == null ? "门锁不存在" : grantRefusal(u, lock);
            if (refusal[0] != null) {
                return null;
            }
            out.add(lock);
        }
        refusal[0] = out.isEmpty() ? "请选择房门" : null;
        return out.isEmpty() ? null : out;
    }

    private Row newGrant(Row lock, Row u, long authType, String name, String mobile, String type, long length,
                         String start, String end) {
        Row g = map("id", nextId++, "auth_type", authType, "lock_id", lock.get("id"), "grantor", u.get("user_id"),
                "name", name, "mobile", mobile, "type", type, "auth_length", length, "start_date", start,
                "end_date", end, "status", 0L, "freeze", 0L, "stop_auth", 0L, "contract_id", 0L);
        db.grants.add(g);
        return g;
    }

    /** End of a term: 0 long-term, 1 one day, 2 seven days, 3 the given end. */
    private static LocalDateTime termEnd(long length, LocalDateTime start, String end) {
        return length == 0 ? LocalDateTime.parse(FOREVER, TF) : length == 1 ? start.plusDays(1).minusSeconds(1)
                : length == 2 ? start.plusDays(7).minusSeconds(1) : time(end);
    }

    /** Phone grants: one per lock and grantee (name, mobile). */
    @SuppressWarnings("unchecked")
    private Row setGrantee(Row p) {
        Row u = user(p.num("grantor"));
        String[] refusal = new String[1];
        List<Row> targets = u == null ? null : grantLocks(p, u, refusal);
        List<Map<String, Object>> grantees = p.get("users") instanceof List ? (List<Map<String, Object>>) p.get("users") : List.of();
        LocalDateTime start = time(p.str("startTime"));
        LocalDateTime end = start == null ? null : termEnd(Math.max(0, p.num("length")), start, p.str("endTime"));
        if (targets == null) {
            return err(1, u == null ? "请先登录" : refusal[0], false);
        }
        if (grantees.isEmpty() || !grantees.stream().allMatch(g -> isMobile(String.valueOf(g.get("mobile"))))) {
            return err(2, "请填写正确的被授权人手机号码", false);
        }
        if (end == null || end.isBefore(start)) {
            return err(3, "授权时间不正确", false);
        }
        for (Row lock : targets) {
            for (Map<String, Object> g : grantees) {
                newGrant(lock, u, 1, String.valueOf(g.get("name")), String.valueOf(g.get("mobile")), p.str("type"),
                        Math.max(0, p.num("length")), start.format(TF), end.format(TF));
            }
        }
        return ok(true);
    }

    /** Password grants: a 10-digit door password for one person on each lock. */
    private Row setPassword(Row p) {
        Row u = user(p.num("grantor"));
        String[] refusal = new String[1];
        List<Row> targets = u == null ? null : grantLocks(p, u, refusal);
        if (!p.str("password").matches("\\d{10}")) {
            return err(1, "密码必须是10位数字", false);
        }
        if (p.str("name").isEmpty() || !isMobile(p.str("mobile"))) {
            return err(2, "请填写用户姓名和正确的手机号", false);
        }
        if (targets == null) {
            return err(3, u == null ? "请先登录" : refusal[0], false);
        }
        for (Row lock : targets) {
            newGrant(lock, u, 2, p.str("name"), p.str("mobile"), "", 0, now(), FOREVER).put("password", p.str("password"));
        }
        return ok(true);
    }

    private Row updateGrantee(Row p) {
        Row g = find(db.grants, "id", p.num("id"));
        LocalDateTime start = time(p.str("startTime"));
        if (g == null || g.num("contract_id") > 0) {
            return err(1, g == null ? "授权记录不存在" : "合同授权不能修改", false);
        }
        LocalDateTime end = start == null ? null : termEnd(g.num("auth_length"), start, g.str("end_date"));
        if (end == null || end.isBefore(start)) {
            return err(2, "开始时间不正确", false);
        }
        g.put("start_date", start.format(TF));
        g.put("end_date", end.format(TF));
        return ok(true);
    }

    /** The caller (common userId) is the grant's landlord or its grantor. */
    private boolean canManage(Row p, Row g) {
        Row u = user(p.num("userId"));
        Row lock = find(db.locks, "id", g.get("lock_id"));
        return u != null && (g.num("grantor") == u.num("user_id") || (lock != null && isLandlord(u, houseOf(lock))));
    }

    /** Grants made by the user or on the user's houses (landlord), optionally of one house. */
    private Row getAuthList(Row p) {
        Row u = user(p.num("id"));
        List<Row> rows = new ArrayList<>();
        for (Row g : db.grants) {
            Row lock = find(db.locks, "id", g.get("lock_id"));
            Row h = lock == null ? null : houseOf(lock);
            if (h != null && (p.num("houseId") <= 0 || h.num("id") == p.num("houseId"))
                    && (u != null && g.num("grantor") == u.num("user_id") || isLandlord(u, h))) {
                Row row = new Row(g);
                row.remove("password");
                row.put("lockname", lock.get("name"));
                row.put("house_id", h.get("id"));
                row.put("house_name", h.get("house_name"));
                rows.add(row);
            }
        }
        return ok(rows);
    }

    /** action 0 pauses the grant (status 1), 1 resumes it. */
    private Row freezeAuth(Row p) {
        Row g = find(db.grants, "id", p.num("authId"));
        String action = p.str("action");
        if (g == null || !canManage(p, g)) {
            return err(1, g == null ? "授权记录不存在" : "您没有管理该授权的权限", false);
        }
        if (!action.matches("[01]")) {
            return err(2, "参数错误", false);
        }
        g.put("status", action.equals("0") ? 1L : 0L);
        return ok(true);
    }

    /** Lock.StopDoor (stop_auth) and Lock.freezeDoor (freeze) on the lock's contract grant: action 0 sets, 1 clears. */
    private Row contractFlag(Row p, String flag) {
        Row lock = find(db.locks, "id", p.num("lockId"));
        Row cg = lock == null ? null : contractGrant(lock);
        if (cg == null) {
            return err(1, lock == null ? "门锁不存在" : "该门锁没有合同授权", false);
        }
        if (!isLandlord(user(p.num("userId")), houseOf(lock))) {
            return err(2, "只有房东可以进行此操作", false);
        }
        if (!p.str("action").matches("[01]")) {
            return err(3, "参数错误", false);
        }
        cg.put(flag, p.str("action").equals("0") ? 1L : 0L);
        return ok(true);
    }

    private Row delAuthById(Row p) {
        Row g = find(db.grants, "id", p.num("id"));
        if (g == null || (p.num("type") > 0 && g.num("auth_type") != p.num("type"))) {
            return err(1, "授权记录不存在", false);
        }
        if (g.num("contract_id") > 0 || !canManage(p, g)) {
            return err(2, g.num("contract_id") > 0 ? "合同授权不能删除" : "您没有管理该授权的权限", false);
        }
        db.grants.remove(g);
        return ok(true);
    }

    /** Newest first, paged. */
    private static List<Row> newestFirst(List<Row> rows, String timeKey, Row p) {
        rows.sort(Comparator.comparing((Row r) -> r.str(timeKey)).thenComparing(r -> r.num("id")).reversed());
        return page(rows, p);
    }

    private Row getLog(Row p) {
        Row lock = find(db.locks, "id", p.num("lockId"));
        List<Row> rows = new ArrayList<>();
        for (Row l : lock == null ? List.<Row>of() : all(db.logs, "lock_id", lock.get("id"))) {
            Row row = new Row(l);
            row.put("lock_name", lock.get("name"));
            rows.add(row);
        }
        return lock == null ? err(1, "门锁不存在", rows) : ok(newestFirst(rows, "gmt_create", p));
    }

    // ---- Message ----

    private Row messageList(Row p) {
        List<Row> rows = new ArrayList<>();
        for (Row m : all(db.messages, "user_id", p.num("id"))) {
            rows.add(new Row(m));
        }
        return ok(newestFirst(rows, "create_time", p));
    }

    /** Message p.id when it is the caller's (common userId). */
    private Row ownMessage(Row p) {
        Row m = find(db.messages, "id", p.num("id"));
        return m != null && m.num("user_id") == p.num("userId") ? m : null;
    }

    private Row readMessage(Row p) {
        Row m = ownMessage(p);
        if (m == null) {
            return err(1, "消息不存在", false);
        }
        m.put("is_read", 1L);
        return ok(true);
    }

    /** Accept (status 1) or decline (2) a content_type 2 message; offline = one with a contract. */
    private Row confirmMessage(Row p, boolean offline) {
        Row m = ownMessage(p);
        if (m == null || m.num("content_type") != 2 || (m.num("contract_id") > 0) != offline) {
            return err(1, m == null ? "消息不存在" : "该消息无需确认", false);
        }
        if (m.num("confirm_type") != 0 || !p.str("status").matches("[12]")) {
            return err(2, m.num("confirm_type") != 0 ? "该消息已处理" : "参数错误", false);
        }
        m.put("confirm_type", p.num("status"));
        m.put("is_read", 1L);
        return ok(true);
    }

    // ---- Kejixia (lock setup by lock admins) ----

    /** The lock admin's houses, each with its rooms (lock records) to bind a lock to. */
    private Row kejixiaHouseList(Row p) {
        Row u = user(p.num("userId"));
        List<Row> rows = new ArrayList<>();
        for (Row h : db.houses) {
            if (isLandlord(u, h)) {
                List<Row> rooms = new ArrayList<>();
                for (Row lock : all(db.locks, "house_id", h.get("id"))) {
                    rooms.add(map("id", lock.get("id"), "name", lock.get("name"), "lock_mac", lock.str("lock_mac")));
                }
                Row row = houseRow(h);
                row.put("locks", rooms);
                rows.add(row);
            }
        }
        return u == null || u.num("is_lock_admin") != 1 ? err(1, "您不是门锁管理员", List.of()) : ok(rows);
    }

    /** Keeps the bound lock's admin data (LockKey fields) on the room's lock record. */
    private Row kejixiaInitLock(Row p) {
        Row u = user(p.num("userId"));
        Row lock = find(db.locks, "id", p.num("lockId"));
        if (u == null || u.num("is_lock_admin") != 1 || lock == null || !isLandlord(u, houseOf(lock))) {
            return err(1, lock == null ? "门锁不存在" : "您不是该房源的门锁管理员", false);
        }
        Row key = new Row(p);
        key.remove("device");
        lock.put("lock_mac", p.str("lockMac"));
        lock.put("lock_key", key);
        return ok(true);
    }

    /** Bytes for the update download: a zip that is not an APK signed like the app. */
    private static byte[] fakeApk() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("stand-in update package, not signed by the app".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
