// Stand-in for the cloud file storage (Qiniu) that qiniu-android-sdk 7.3.15 uploads to: it takes
// the SDK's form upload (multipart POST to "/" with token, key, file, crc32), checks the token's
// signature ("AK:base64url(hmacSha1(SK, policy)):policy", the format Common.GetUploadToken of
// LeaseServer signs), keeps the file in memory and answers {"key","hash"} with X-Reqid, as the SDK
// expects for ResponseInfo.isOK(). Point the app at it with lease.upload = hostPort() (no scheme:
// the SDK's FixedZone adds "http://").
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * Answers Qiniu-style form uploads on loopback and keeps the files in memory until reset instead
 * of in a bucket. Tokens are signed with a fixed key pair.
 */
public class UploadServer {
    public static final String ACCESS_KEY = "stub-access-key";
    static final String SECRET_KEY = "stub-secret-key";
    public static final String BUCKET = "lease";

    private HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** An upload token valid for ttlSeconds, signed with the shared secret. */
    public static String token(long ttlSeconds) {
        long deadline = System.currentTimeMillis() / 1000 + ttlSeconds;
        String policy = b64(("{\"scope\":\"" + BUCKET + "\",\"deadline\":" + deadline + "}").getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(policy) + ":" + policy;
    }

    static String sign(String encodedPolicy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return b64(mac.doFinal(encodedPolicy.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean validToken(String token) {
        String[] p = token == null ? new String[0] : token.split(":");
        if (p.length != 3 || !ACCESS_KEY.equals(p[0]) || !sign(p[2]).equals(p[1])) {
            return false;
        }
        try {
            Json.Row policy = Json.parse(new String(Base64.getUrlDecoder().decode(p[2]), StandardCharsets.UTF_8));
            // Only scope and deadline are checked, and the scope must equal BUCKET exactly,
            // whereas Qiniu also accepts bucket:key scopes and enforces further policy fields such
            // as size limits.
            return BUCKET.equals(policy.get("scope"))
                    && Json.num(policy.get("deadline"), 0) > System.currentTimeMillis() / 1000;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }

    public synchronized UploadServer start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::handle);
            Json.start(server, "upload-stub");
        }
        return this;
    }

    /** "127.0.0.1:PORT", the value for the lease.upload property. */
    public String hostPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bytes stored under key, or null. */
    public byte[] bytes(String key) {
        return files.get(key);
    }

    public void reset() {
        files.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                Json.send(ex, 405, Json.map("error", "method not allowed"));
                return;
            }
            Map<String, Object> form = multipart(Json.body(ex), ex.getRequestHeaders().getFirst("Content-Type"));
            ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
            if (!validToken((String) form.get("token"))) {
                Json.send(ex, 401, Json.map("error", "bad token"));
                return;
            }
            byte[] file = (byte[]) form.get("file");
            if (file == null) {
                Json.send(ex, 400, Json.map("error", "file is missing"));
                return;
            }
            CRC32 crc = new CRC32();
            crc.update(file);
            if (form.containsKey("crc32") && Json.num(form.get("crc32"), -1) != crc.getValue()) {
                Json.send(ex, 406, Json.map("error", "crc32 not match"));
                return;
            }
            String hash = etag(file);
            String key = form.containsKey("key") ? (String) form.get("key") : hash;
            // An existing key is overwritten silently here, whereas Qiniu refuses a different file
            // under an existing key when the token's scope names only the bucket.
            files.put(key, file);
            Json.send(ex, 200, Json.map("key", key, "hash", hash));
        } catch (RuntimeException e) {
            Json.send(ex, 400, Json.map("error", "bad request: " + e.getMessage()));
        }
    }

    /** Qiniu's etag of a file below 4 MB: base64url(0x16 + sha1). */
    private static String etag(byte[] file) {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(file);
            byte[] out = new byte[21];
            out[0] = 0x16;
            System.arraycopy(sha, 0, out, 1, 20);
            return b64(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Text fields as String, the "file" field as byte[]. */
    private static Map<String, Object> multipart(byte[] body, String contentType) {
        Map<String, Object> form = new HashMap<>();
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt < 0) {
            throw new IllegalArgumentException("not multipart/form-data");
        }
        String boundary = contentType.substring(boundaryAt + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name");
            if (name != null) {
                form.put(name, "file".equals(name) ? value : new String(value, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return form;
    }

    private static String attr(String head, String attr) {
        for (String piece : head.split(";|\r\n")) {
            String t = piece.trim();
            if (t.startsWith(attr + "=")) {
                return t.substring(attr.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
