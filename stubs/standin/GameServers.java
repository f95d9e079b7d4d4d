/*
 * Plain stand-ins for the game's servers, on 127.0.0.1 at a free port: the Fuel API (with the CDN,
 * challenge and analytics routes), the online-SDK page, the push service (which takes only requests
 * signed for an app registered with it) and the ad service. They
 * answer from what they receive and keep each request, so a run can read what reached them.
 * The socket.io transaction server is TransactionServer, which takes the tokens given out here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves HTTP on the loopback interface at a port picked by the system, sends every path to
 * handle, and records each request as a Received under the object's lock so that received can be
 * filtered later. Paths under /pnote/ need an OAuth HMAC-SHA1 signature made with a secret
 * registered through pushApp, or they get 401. Paths armed by failNext get 503 until their count
 * runs out. Paths under /ads/, /sdk/ and /loc/ get fixed bodies. All other paths go to fuel, which
 * wraps its answer in a success/result envelope. Fuel refuses requests that carry authuser without
 * the token last issued to that player, except on /games. A login or a /games call issues a new
 * token that replaces the old one, and expireToken removes it. An exception becomes success false
 * with the message as errorcode, still with status 200, so the request counts as accepted.
 */
public class GameServers {

    /** One request as it arrived: method, path, its query and form parameters, and whether it was taken. */
    public static class Received {
        public final String method, path;
        public final Map<String, String> params;
        public boolean accepted;

        Received(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }
    }

    private final HttpServer mServer;
    private final List<Received> mReceived = new ArrayList<Received>();
    private final Map<String, String> mNicknames = new HashMap<String, String>();
    private final Map<String, String> mPlayerTokens = new HashMap<String, String>();
    private final JSONArray mTournaments = new JSONArray();
    private final Map<String, String> mPushApps = new HashMap<String, String>();
    private final Map<String, Integer> mFailures = new HashMap<String, Integer>();
    private int mSubmittedScores = 0;
    private int mTokens = 0;

    public GameServers() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String fuelApiUrl() {
        return baseUrl() + "/api/v1";
    }

    public String onlineSdkUrl() {
        return baseUrl() + "/sdk/";
    }

    public synchronized List<Received> received(String pathPart) {
        List<Received> found = new ArrayList<Received>();
        for (Received r : mReceived) if (r.path.contains(pathPart)) found.add(r);
        return found;
    }

    /** True when the token is the one last given to the player (at login or renewal). */
    public synchronized boolean isPlayerToken(String playerId, String token) {
        return token != null && token.equals(mPlayerTokens.get(playerId));
    }

    /** Registers an app with the push service, which takes only requests signed with its secret. */
    public synchronized void pushApp(String appId, String secret) {
        mPushApps.put(appId, secret);
    }

    /** The game opens a tournament to the players of one country; dates in epoch seconds. */
    public synchronized void openTournament(String id, long startDate, long endDate, String country) throws Exception {
        mTournaments.put(new JSONObject().put("id", id).put("name", id).put("startDate", Long.toString(startDate))
                .put("endDate", Long.toString(endDate)).put("countries", new JSONArray().put(country)));
    }

    /** The player's token lapses, as tokens do after a while: requests with it are refused as INVALID_TOKEN. */
    public synchronized void expireToken(String playerId) {
        mPlayerTokens.remove(playerId);
    }

    /** The next requests whose path holds pathPart fail with HTTP 503, as in an outage. */
    public synchronized void failNext(String pathPart, int times) {
        mFailures.put(pathPart, times);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
        byte[] answer;
        String type = "application/json";
        int status = 200;
        synchronized (this) {
            Received received = new Received(exchange.getRequestMethod(), path, params);
            mReceived.add(received);
            try {
                if (path.startsWith("/pnote/") && !signed(exchange, params)) {
                    answer = "{\"result\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8);
                    status = 401;
                } else if (outage(path)) {
                    answer = new byte[0];
                    status = 503;
                } else if (path.startsWith("/ads/")) {
                    answer = "placeholder video creative".getBytes(StandardCharsets.UTF_8);
                    type = "video/mp4";
                } else if (path.startsWith("/sdk/")) {
                    answer = "<html><body><script>grantooHostInterface.handleProtocolAction('action=loaded');</script></body></html>"
                            .getBytes(StandardCharsets.UTF_8);
                    type = "text/html";
                } else if (path.startsWith("/loc/")) {
                    answer = "{\"hello\":\"Hello\"}".getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/pnote/")) {
                    answer = "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
                } else {
                    answer = fuel(path, params).toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                answer = ("{\"success\":false,\"errorcode\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
            }
            received.accepted = status == 200;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length > 0 ? answer.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Checks an OAuth 1.0 HMAC-SHA1 signature: the base string is the method, the URL and the
     * sorted oauth and body parameters, each encoded as the client encodes them (URLEncoder, a
     * space as %20); the key is the app's secret and "&".
     */
    private boolean signed(HttpExchange exchange, Map<String, String> params) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) return false;
        Map<String, String> signing = new TreeMap<String, String>(params);
        for (String field : header.substring(6).split(", ")) {
            int eq = field.indexOf('=');
            signing.put(URLDecoder.decode(field.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(field.substring(eq + 2, field.length() - 1), "UTF-8"));
        }
        String signature = signing.remove("oauth_signature");
        String secret = mPushApps.get(signing.get("oauth_consumer_key"));
        if (signature == null || secret == null) return false;
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> e : signing.entrySet()) {
            joined.append(joined.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(percent(e.getValue()));
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
        String base = exchange.getRequestMethod() + "&" + percent(url) + "&" + percent(joined.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((secret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return signature.equals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            return false;
        }
    }

    private static String percent(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    private boolean outage(String path) {
        for (Map.Entry<String, Integer> failure : mFailures.entrySet()) {
            if (path.contains(failure.getKey()) && failure.getValue() > 0) {
                failure.setValue(failure.getValue() - 1);
                return true;
            }
        }
        return false;
    }

    /** The Fuel API's answers, in its envelope {"success":…,"result":…}. */
    private JSONObject fuel(String path, Map<String, String> params) throws Exception {
        Object result = new JSONObject();
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String user = params.get("authuser");
        if (user != null && !path.endsWith("/games") && !isPlayerToken(user, params.get("authtoken"))) {
            throw new Exception("INVALID_TOKEN");
        }
        if (path.endsWith("/login")) {
            String login = params.get("login");
            String id = "u" + Integer.toHexString((login == null ? "" : login).hashCode());
            String nickname = mNicknames.containsKey(id) ? mNicknames.get(id) : "Player " + id;
            result = new JSONObject()
                    .put("playerToken", newToken(id))
                    .put("user", new JSONObject().put("id", id).put("userType", "guest").put("analyticsId", "a-" + id)
                            .put("createdAt", Long.toString(System.currentTimeMillis() / 1000)).put("countryCode", "US")
                            .put("analyticsProperties", new JSONObject()).put("nickname", nickname)
                            .put("avatarURL", baseUrl() + "/avatars/" + id + ".png"));
        } else if (path.endsWith("/dynamic_information")) {
            result = new JSONObject().put("checksum", "1").put("data", new JSONObject()
                    .put("LocalizationData", new JSONObject().put("dataType", "string").put("dataValue", baseUrl() + "/loc/strings.json")));
        } else if (path.endsWith("/tournaments/presence")) {
            result = mTournaments;
        } else if (path.endsWith("/groups/count")) {
            result = new JSONArray().put(new JSONObject().put("count", mSubmittedScores));
        } else if (path.endsWith("/submit_score")) {
            if (params.get("score") == null) throw new Exception("MISSING_SCORE");
            mSubmittedScores++;
        } else if (path.endsWith("/update_details_for_pid")) {
            String nickname = params.get("update[nickname]");
            if (nickname != null) mNicknames.put(params.get("pid"), nickname);
        } else if (path.endsWith("/get_base_avatars")) {
            result = new JSONArray().put(baseUrl() + "/avatars/base1.png").put(baseUrl() + "/avatars/base2.png");
        } else if (path.endsWith("/coreV1.js")) {
            result = "function InitEngine(config) { fuelhost.engineReady(JSON.stringify({success: true, uuid: config.uuid})); }";
        } else if (path.endsWith("/games")) {
            result = new JSONObject().put("token", newToken(params.get("pid")));
        }
        return new JSONObject().put("success", true).put("result", result);
    }

    private String newToken(String playerId) {
        String token = "token-" + playerId + "-" + (++mTokens);
        mPlayerTokens.put(playerId, token);
        return token;
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
