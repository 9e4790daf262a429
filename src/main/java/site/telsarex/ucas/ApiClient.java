/*
 * Sends one JSON request per call over HttpURLConnection and folds the outcome into an immutable
 * Response holding the status code, the body text and the session cookie the server set. Both get
 * and post go through send. It attaches the caller's cookie, writes a UTF-8 body only when there
 * is JSON to send, reads the error stream for statuses of 400 and above, and always disconnects.
 * The calls share no state between them.
 */
package site.telsarex.ucas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * JSON over HTTPS to the UCAS mobile API. The session travels as the Cookie header; redirects are
 * not followed, so callers see a 303 themselves.
 */
public final class ApiClient {
    private ApiClient() {
    }

    /**
     * The status, decoded body and bare cookie pair of one answer; every field is final and set
     * once by send.
     */
    public static final class Response {
        public final int code;
        public final String body;
        /** NAME=VALUE of the answer's Set-Cookie, or "" when it sets none. */
        public final String sessionCookie;

        Response(int code, String body, String sessionCookie) {
            this.code = code;
            this.body = body;
            this.sessionCookie = sessionCookie;
        }

        /**
         * Only 2xx counts as success. A 202 is ok, while an unfollowed 303 or a 401 is not.
         */
        public boolean ok() {
            return code >= 200 && code < 300;
        }
    }

    public static Response get(String url, String cookie) throws IOException {
        return send("GET", url, cookie, null);
    }

    public static Response post(String url, String cookie, String json) throws IOException {
        return send("POST", url, cookie, json);
    }

    private static Response send(String method, String url, String cookie, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            // With a null or empty cookie no Cookie header is sent at all, which is the case for a
            // first login.
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            if (json != null) {
                // setDoOutput must come before getOutputStream; the body is fully written before
                // getResponseCode sends the request.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            String setCookie = connection.getHeaderField("Set-Cookie");
            // Keeps only what comes before the first semicolon, so "sid=42; Path=/; Secure"
            // becomes "sid=42". When several Set-Cookie headers arrive, getHeaderField returns the
            // last one.
            String session = setCookie == null ? "" : setCookie.split(";", 2)[0].trim();
            // For status 400 and above the body comes on the error stream, because getInputStream
            // throws for those codes.
            return new Response(code, read(code < 400 ? connection.getInputStream() : connection.getErrorStream()), session);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when the answer has no body, and that reads as "".
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = stream.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
            return buffer.toString(StandardCharsets.UTF_8.name());
        }
    }
}
