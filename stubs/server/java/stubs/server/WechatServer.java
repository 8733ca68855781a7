// Stand-in for WeChat's OAuth service (https://api.weixin.qq.com/: sns/oauth2/access_token and
// sns/userinfo), which the app's WechatLoginService calls after the WeChat SDK stand-in hands it a
// one-time code ("wxcode_..."). Accounts come from stubs/data/wechat_users.json; the one that signs
// in is its "default" unless a test calls setUser(openid).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Imitates WeChat's code-for-token and userinfo calls on loopback, taking accounts from a data
 * file and signing in the account chosen by setUser.
 */
public class WechatServer {
    private static final Json.Row DATA = Json.resource("wechat_users.json", Json.Row.class);
    private static volatile String currentOpenid = (String) DATA.get("default");

    private HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();

    /** Which WeChat account the next sign-in gets (any openid; unknown ones get a plain profile). */
    public static void setUser(String openid) {
        currentOpenid = openid;
    }

    /** Back to the data file's default account. */
    public void reset() {
        currentOpenid = (String) DATA.get("default");
        tokens.clear();
        usedCodes.clear();
    }

    public synchronized WechatServer start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/sns/oauth2/access_token", this::accessToken);
            server.createContext("/sns/userinfo", this::userInfo);
            Json.start(server, "wechat-stub");
        }
        return this;
    }

    /** "http://127.0.0.1:PORT/", the value for the lease.wechat property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void accessToken(HttpExchange ex) throws IOException {
        Map<String, String> q = Json.query(ex);
        String code = q.getOrDefault("code", "");
        // Only a non-empty appid is required here and the secret is ignored, whereas WeChat
        // verifies both appid and secret.
        if (q.getOrDefault("appid", "").isEmpty()) {
            Json.send(ex, 200, Json.map("errcode", 41002, "errmsg", "appid missing"));
        } else if (!code.startsWith("wxcode_")) {
            Json.send(ex, 200, Json.map("errcode", 40029, "errmsg", "invalid code"));
        } else if (!usedCodes.add(code)) {
            Json.send(ex, 200, Json.map("errcode", 40163, "errmsg", "code been used"));
        } else {
            String openid = currentOpenid;
            String token = "wxtoken_" + UUID.randomUUID().toString().replace("-", "");
            // Tokens stay valid until reset despite the reported expires_in of 7200 seconds,
            // whereas WeChat's tokens expire.
            tokens.put(token, openid);
            Json.send(ex, 200, Json.map("access_token", token, "expires_in", 7200,
                    "refresh_token", "wxrefresh_" + UUID.randomUUID().toString().replace("-", ""),
                    "openid", openid, "scope", "snsapi_userinfo"));
        }
    }

    @SuppressWarnings("unchecked")
    private void userInfo(HttpExchange ex) throws IOException {
        Map<String, String> q = Json.query(ex);
        String openid = tokens.get(q.getOrDefault("access_token", ""));
        if (openid == null || !openid.equals(q.get("openid"))) {
            Json.send(ex, 200, Json.map("errcode", 40001, "errmsg", "invalid credential, access_token is invalid"));
            return;
        }
        Json.Row profile = Json.map("openid", openid, "nickname", "微信用户", "headimgurl", "");
        for (Map<String, Object> u : (List<Map<String, Object>>) DATA.get("users")) {
            if (openid.equals(u.get("openid"))) {
                profile.putAll(u);
            }
        }
        profile.put("sex", 0);
        profile.put("privilege", List.of());
        Json.send(ex, 200, profile);
    }
}
