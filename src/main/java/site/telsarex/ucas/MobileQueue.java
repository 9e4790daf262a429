/*
 * Keeps a persistent queue of pending JSON POST requests as one JSON array string in private
 * SharedPreferences. enqueue appends an entry holding the path, body and time it was queued. count
 * reports how many entries are stored. flush sends each entry to a base URL with a cookie, keeps
 * the ones that fail and writes them back. All three methods lock the class, so their
 * read-modify-write steps don't interleave within the process.
 */
package site.telsarex.ucas;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileQueue {
    private static final String PREF = "ucas_mobile_queue";
    private static final String KEY = "pending";

    private MobileQueue() {
    }

    /**
     * Any error, including a stored value that isn't a valid array, is swallowed, and the new item
     * is not saved.
     */
    public static synchronized void enqueue(Context context, String path, JSONObject body) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            JSONArray queue = new JSONArray(preferences.getString(KEY, "[]"));
            JSONObject item = new JSONObject();
            item.put("path", path);
            item.put("body", body);
            // Instant.toString gives an ISO-8601 UTC timestamp.
            item.put("queued_at", Instant.now().toString());
            queue.put(item);
            preferences.edit().putString(KEY, queue.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    public static synchronized int count(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            return new JSONArray(preferences.getString(KEY, "[]")).length();
        } catch (Exception e) {
            // Returns 0 when the stored value can't be parsed as an array.
            return 0;
        }
    }

    public static synchronized int[] flush(Context context, String base, String cookie) {
        SharedPreferences preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        JSONArray queue;
        try {
            queue = new JSONArray(preferences.getString(KEY, "[]"));
        } catch (Exception ignored) {
            // An unparseable stored value is treated as empty, so the write at the end replaces it
            // with only the failed items, which is none.
            queue = new JSONArray();
        }
        JSONArray remaining = new JSONArray();
        int uploaded = 0;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            // Entries that aren't objects are skipped, so they drop out when the queue is
            // rewritten.
            if (item == null) continue;
            try {
                String path = item.optString("path", "");
                JSONObject body = item.optJSONObject("body");
                // A missing body is sent as "{}", and a missing path posts to the base URL alone.
                ApiClient.Response response = ApiClient.post(base + path, cookie, body == null ? "{}" : body.toString());
                if (response.ok()) uploaded++;
                else remaining.put(item);
            } catch (Exception e) {
                remaining.put(item);
            }
        }
        preferences.edit().putString(KEY, remaining.toString()).apply();
        // For example, with 3 queued entries where 2 succeed, this returns {2, 1}.
        return new int[]{uploaded, remaining.length()};
    }
}
