/*
 * Serves the mobile API over HTTPS on loopback port 443 through a single synchronized handler. The
 * path after the API prefix selects login, MFA select or verify, or, for a request whose Cookie
 * names an open session, the signed-in routes. Accounts and records are read once from a JSON file
 * and changed in place by work-order actions. Sessions, MFA challenges and posted fixes live only
 * in memory, so a new instance knows none of the cookies an earlier one issued. Each answer
 * carries its HTTP status and any new cookie as JSON keys, which handle moves into the status line
 * and the Set-Cookie header.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the UCAS server's mobile API (/api/v1/mobile/), which can't be had here. It serves
 * https://ucas.example on 127.0.0.1:443 (the JVM's hosts file and trust store point the app at it)
 * with the certificate that tools/android-build.sh makes, keeps its accounts and records in
 * stubs/ucas-data.json, and computes every answer from that data and the requests it has taken.
 * Verification codes are made per challenge and printed on its console, as a text to a phone would be.
 */
public final class UcasStandIn {
    private static final String COOKIE = "ucas_session";
    private final SecureRandom random = new SecureRandom();
    private final JSONObject data;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> challenges = new HashMap<>();
    private final Map<String, JSONArray> fixes = new HashMap<>();
    private HttpsServer server;
    private String lastCode = "";
    private int sessionCount;

    public UcasStandIn() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/ucas-data.json")), StandardCharsets.UTF_8));
    }

    public UcasStandIn start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/v1/mobile/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The code last "sent to a phone": what the console shows. */
    public synchronized String lastCode() {
        return lastCode;
    }

    public synchronized boolean sessionActive(String cookie) {
        return sessions.containsKey(cookie);
    }

    public synchronized JSONObject workOrder(String id) {
        return find(data.optJSONArray("work_orders"), "id", id);
    }

    public synchronized JSONArray fixes(String workSessionId) {
        return fixes.getOrDefault(workSessionId, new JSONArray());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v1/mobile/".length());
        JSONObject answer;
        int code = 200;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = new JSONObject(text.isEmpty() ? "{}" : text);
            String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            JSONObject user = sessions.get(cookie);
            if (path.startsWith("auth/login") || path.startsWith("auth/mfa/")) {
                answer = path.equals("auth/login") ? login(body) : path.equals("auth/mfa/select") ? select(body) : verify(body);
            } else if (user == null) {
                answer = failure("Sign in to UCAS first.").put("status", 401);
            } else {
                answer = signedIn(path, body, user, cookie);
            }
        } catch (Exception e) {
            answer = failure("Bad request: " + e.getMessage());
            code = 400;
        }
        if (answer.has("status")) code = (Integer) answer.remove("status");
        if (answer.has("session")) {
            exchange.getResponseHeaders().add("Set-Cookie", answer.remove("session") + "; Path=/; Secure; HttpOnly");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject login(JSONObject body) throws Exception {
        String identifier = body.optString("identifier");
        String field = identifier.matches("\\d{9}") ? "staff_id" : "username";
        JSONObject account = find(data.getJSONArray("accounts"), field, identifier);
        if (account == null || !account.getString("tenant").equalsIgnoreCase(body.optString("tenant"))
                || !account.getString("password").equals(body.optString("password"))) {
            return failure("Invalid agency, username or password.").put("status", 401);
        }
        if (!account.getBoolean("mfa")) return openSession(account);
        JSONArray factors = account.getJSONArray("factors");
        if (factors.length() == 0) {
            return failure("MFA enrollment is required.").put("mfa_enrollment_required", true).put("status", 403);
        }
        String challengeId = token();
        challenges.put(challengeId, new JSONObject().put("account", account));
        return new JSONObject().put("ok", false).put("mfa_required", true).put("challenge_id", challengeId)
                .put("factors", factors).put("status", 202);
    }

    private JSONObject select(JSONObject body) throws Exception {
        JSONObject challenge = challenges.get(body.optString("challenge_id"));
        if (challenge == null) return failure("The MFA challenge has expired. Sign in again.").put("status", 401);
        JSONObject factor = find(challenge.getJSONObject("account").getJSONArray("factors"), "id", body.optString("factor_id"));
        if (factor == null) return failure("That factor is not enrolled.").put("status", 400);
        String method = factor.getString("type");
        challenge.remove("code");
        if (!"DEVICE".equals(method)) {
            String code = String.format("%06d", random.nextInt(1_000_000));
            challenge.put("code", code);
            lastCode = code;
            System.out.println("[stand-in] verification code for " + factor.getString("label") + ": " + code);
        }
        return new JSONObject().put("ok", true).put("method", method);
    }

    private JSONObject verify(JSONObject body) throws Exception {
        String challengeId = body.optString("challenge_id");
        JSONObject challenge = challenges.get(challengeId);
        if (challenge == null) return failure("The MFA challenge has expired. Sign in again.").put("status", 401);
        if (!body.optString("code").equals(challenge.optString("code", null))) {
            return failure("The verification code is not valid.").put("status", 401);
        }
        challenges.remove(challengeId);
        return openSession(challenge.getJSONObject("account"));
    }

    private JSONObject openSession(JSONObject account) throws Exception {
        String cookie = COOKIE + "=" + token();
        sessions.put(cookie, account);
        return new JSONObject().put("ok", true).put("session", cookie);
    }

    private JSONObject signedIn(String path, JSONObject body, JSONObject user, String cookie) throws Exception {
        String name = user.getString("username");
        switch (path) {
            case "auth/session":
                return new JSONObject().put("ok", true).put("username", name);
            case "auth/logout":
                sessions.remove(cookie);
                return new JSONObject().put("ok", true);
            case "overview":
                return new JSONObject().put("ok", true).put("username", name).put("role", user.getString("role"))
                        .put("active_cases", count("cases", name, "Active", true))
                        .put("open_work_orders", count("work_orders", name, "Completed", false))
                        .put("active_housing_placements", count("placements", name, "Active", true))
                        .put("open_transportation_rides", count("rides", name, "Completed", false));
            case "housing":
                return new JSONObject().put("ok", true).put("placements", mine("placements", name));
            case "transportation":
                return new JSONObject().put("ok", true).put("rides", mine("rides", name));
            case "work-orders":
                return new JSONObject().put("ok", true).put("work_orders", mine("work_orders", name));
            case "work-orders/action":
                return workOrderAction(body, name);
            case "work-sessions/location":
                return location(body, name);
            default:
                return failure("Unknown path " + path).put("status", 404);
        }
    }

    private JSONObject workOrderAction(JSONObject body, String name) throws Exception {
        JSONObject order = find(mine("work_orders", name), "id", body.optString("work_order_id"));
        if (order == null) return failure("Work order not found.").put("status", 404);
        String action = body.optString("action");
        String status = order.getString("status");
        if ("START".equals(action) && (status.equals("Assigned") || status.equals("Paused"))) {
            String session = "ws-" + (++sessionCount);
            order.put("status", "In Progress").put("active_work_session_id", session).put("work_session_id", session);
        } else if ("COMPLETE".equals(action) && status.equals("In Progress")) {
            order.put("status", "Completed").put("active_work_session_id", "");
        } else {
            return failure(action + " is not allowed for a work order that is " + status + ".").put("status", 409);
        }
        order.put("notes", body.optString("notes"));
        return new JSONObject().put("ok", true);
    }

    private JSONObject location(JSONObject body, String name) throws Exception {
        JSONObject order = find(mine("work_orders", name), "id", body.optString("work_order_id"));
        String session = body.optString("work_session_id");
        if (order == null || session.isEmpty() || !session.equals(order.optString("active_work_session_id"))) {
            return failure("No open work session " + session + " for this work order.").put("status", 409);
        }
        fixes.computeIfAbsent(session, key -> new JSONArray()).put(body);
        return new JSONObject().put("ok", true);
    }

    private JSONArray mine(String records, String name) throws Exception {
        JSONArray all = data.getJSONArray(records);
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("staff").equals(name)) result.put(all.getJSONObject(i));
        }
        return result;
    }

    /** Counts the user's records whose status is (or, with equal false, is not) the given one. */
    private int count(String records, String name, String status, boolean equal) throws Exception {
        JSONArray list = mine(records, name);
        int n = 0;
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("status").equals(status) == equal) n++;
        }
        return n;
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && item.optString(key).equals(value)) return item;
        }
        return null;
    }

    private static JSONObject failure(String message) {
        try {
            return new JSONObject().put("ok", false).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String token() {
        return String.format("%016x%016x", random.nextLong(), random.nextLong());
    }
}
