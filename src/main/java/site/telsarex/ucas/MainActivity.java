/*
 * Runs a single-activity Android client that signs staff in through a JSON API, with an optional
 * MFA step, then shows a dashboard, housing and transportation lists, and work orders with actions
 * and GPS. Each screen is rebuilt in code by clearing one vertical layout and adding views, plus a
 * status line created on demand. Network calls run one at a time on a background executor and hand
 * their ApiClient.Response to the UI thread, where a handler picks the next screen. The session
 * cookie is shared state: restored at start, saved after login or MFA, sent with requests and
 * cleared on rejection or sign-out.
 */
package site.telsarex.ucas;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Name of the private SharedPreferences file that holds the stored session cookie across
     * launches.
     */
    private static final String PREF = "ucas_native_session";
    private static final String KEY_COOKIE = "session_cookie";

    /**
     * A single thread means requests run strictly in submission order, so a flush or logout queued
     * after another call waits for it to finish.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private LinearLayout root;
    /**
     * Null until showStatus first creates it; clearRoot resets it so the next message gets a fresh
     * view on the new screen.
     */
    private TextView status;
    private String baseUrl;
    /**
     * An empty string stands for no session; onCreate uses that to choose between validating and
     * showing the login form.
     */
    private String sessionCookie = "";
    /**
     * Set only when login answers 202 with mfa_required, and read by both the factor-select and
     * code-verify requests to tie them to that challenge.
     */
    private String mfaChallengeId = "";

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * AndroidX result API requires; its callback only reports the outcome and does not restart
     * GPS.
     */
    private final ActivityResultLauncher<String[]> locationPermissions = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                boolean fine = Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION));
                boolean coarse = Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION));
                // Either precision is enough, matching startGps, which proceeds when fine or
                // coarse location is held.
                if (fine || coarse) {
                    toast("Location permission granted.");
                } else {
                    toast("Location permission was not granted.");
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every endpoint path below is appended to this base.
        baseUrl = "https://ucas.example";
        prefs = getSharedPreferences(PREF, MODE_PRIVATE);
        // A missing key yields an empty string, which selects the login screen below.
        sessionCookie = prefs.getString(KEY_COOKIE, "");
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(18), dp(18), dp(18));
        root.setBackgroundColor(Color.rgb(246, 248, 251));
        setContentView(root);
        // A stored cookie is checked with the server before use, so a stale one leads back to
        // login rather than to a broken dashboard.
        if (!sessionCookie.isEmpty()) {
            validateSession();
        } else {
            showLogin();
        }
    }

    /**
     * Every screen method calls this first; dropping the status reference matters because the old
     * view is no longer attached.
     */
    private void clearRoot() {
        root.removeAllViews();
        status = null;
    }

    private TextView title(String text) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextColor(Color.rgb(20, 35, 55));
        v.setTextSize(26);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setPadding(0, dp(6), 0, dp(10));
        return v;
    }

    private TextView subtitle(String text) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextColor(Color.rgb(70, 82, 97));
        v.setTextSize(15);
        v.setPadding(0, 0, 0, dp(14));
        return v;
    }

    private TextView section(String text) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextColor(Color.rgb(22, 39, 60));
        v.setTextSize(19);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setPadding(0, dp(16), 0, dp(8));
        return v;
    }

    /**
     * Non-secret fields keep the default input type; callers such as showMFACodeEntry may replace
     * it afterwards.
     */
    private EditText field(String hint, boolean secret) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextSize(16);
        e.setSingleLine(true);
        e.setPadding(dp(12), dp(10), dp(12), dp(10));
        if (secret) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(6), 0, dp(6));
        e.setLayoutParams(lp);
        return e;
    }

    private Button button(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(6), 0, dp(6));
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Heading and body share one text view, separated by a newline, so each record is a single
     * white block.
     */
    private TextView card(String headingValue, String bodyValue) {
        TextView v = new TextView(this);
        v.setText(headingValue + "\n" + bodyValue);
        v.setTextColor(Color.rgb(28, 41, 58));
        v.setTextSize(15);
        v.setPadding(dp(14), dp(12), dp(14), dp(12));
        v.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(5), 0, dp(5));
        v.setLayoutParams(lp);
        return v;
    }


    /**
     * Puts the logo in a fixed-height, horizontally centred row at the current end of the layout.
     */
    private void addBrand() {
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ucas_logo);
        logo.setAdjustViewBounds(true);
        logo.setMaxHeight(dp(86));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(82));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        logo.setLayoutParams(lp);
        root.addView(logo);
    }

    /**
     * The status view is appended wherever the layout currently ends, so on a rebuilt screen it
     * appears after the views added before the first message.
     */
    private void showStatus(String message) {
        if (status == null) {
            status = new TextView(this);
            status.setTextSize(14);
            status.setPadding(0, dp(8), 0, dp(8));
            root.addView(status);
        }
        status.setText(message);
        status.setTextColor(Color.rgb(70, 82, 97));
    }

    private void showLogin() {
        clearRoot();
        addBrand();
        root.addView(title("UCAS Staff Sign In"));
        root.addView(subtitle("Riverside Outreach · Secure native Android access"));
        EditText tenant = field("Agency code", false);
        // The agency code starts prefilled but stays editable.
        tenant.setText("RSO");
        EditText username = field("Username or 9-digit Staff ID", false);
        EditText password = field("UCAS Password", true);
        Button signIn = button("Sign In");
        root.addView(tenant);
        root.addView(username);
        root.addView(password);
        root.addView(signIn);
        showStatus("Encrypted HTTPS connection to " + baseUrl);
        signIn.setOnClickListener(v -> {
            // Agency and username are trimmed while the password is sent exactly as typed.
            String t = tenant.getText().toString().trim();
            String u = username.getText().toString().trim();
            String pw = password.getText().toString();
            if (t.isEmpty() || u.isEmpty() || pw.isEmpty()) {
                toast("Agency, username and password are required.");
                return;
            }
            // Disabling the button blocks repeat submissions until handleLoginResponse or the
            // failure path turns it back on.
            signIn.setEnabled(false);
            showStatus("Signing in...");
            network.execute(() -> {
                try {
                    JSONObject body = new JSONObject();
                    body.put("tenant", t);
                    body.put("identifier", u);
                    body.put("password", pw);
                    // Login sends an empty cookie because no session exists yet; the server's
                    // cookie comes back in the response.
                    ApiClient.Response res = ApiClient.post(baseUrl + "/api/v1/mobile/auth/login", "", body.toString());
                    runOnUiThread(() -> handleLoginResponse(res, signIn));
                } catch (Exception ex) {
                    runOnUiThread(() -> {
                        signIn.setEnabled(true);
                        showStatus("Sign-in connection failed: " + ex.getMessage());
                    });
                }
            });
        });
    }

    /**
     * The order of checks matters: 200 with ok saves the session, 202 with mfa_required opens the
     * factor list, an enrollment flag with any code only shows a message, and anything else shows
     * the server message or a default. An empty body is parsed as an empty object, so every flag
     * reads false and a plain failure message is shown; a non-JSON body ends in the catch.
     */
    private void handleLoginResponse(ApiClient.Response res, Button signIn) {
        signIn.setEnabled(true);
        try {
            JSONObject data = new JSONObject(res.body.isEmpty() ? "{}" : res.body);
            if (res.code == 200 && data.optBoolean("ok")) {
                saveCookie(res.sessionCookie);
                showDashboard();
            } else if (res.code == 202 && data.optBoolean("mfa_required")) {
                // Kept in a field because the later select and verify calls run from other screens
                // and need this id.
                mfaChallengeId = data.optString("challenge_id");
                showMFAChoice(data.optJSONArray("factors"));
            } else if (data.optBoolean("mfa_enrollment_required")) {
                showStatus("MFA enrollment is required for this account before native mobile sign-in. Enroll an approved factor in UCAS Account Security.");
            } else {
                showStatus(data.optString("message", "Sign-in failed."));
            }
        } catch (Exception e) {
            showStatus("Sign-in failed.");
        }
    }

    private void showMFAChoice(JSONArray factors) {
        clearRoot();
        addBrand();
        root.addView(title("Verify Your Identity"));
        root.addView(subtitle("Choose an enrolled UCAS MFA factor."));
        // With no factors to choose from, only a way back to sign-in is offered.
        if (factors == null || factors.length() == 0) {
            root.addView(card("No active factor", "MFA is required but no verified factor is enrolled."));
            Button back = button("Back to Sign In");
            back.setOnClickListener(v -> showLogin());
            root.addView(back);
            return;
        }
        for (int i = 0; i < factors.length(); i++) {
            JSONObject f = factors.optJSONObject(i);
            // Non-object entries in the array are skipped rather than failing the whole list.
            if (f == null) continue;
            final String id = f.optString("id");
            final String type = f.optString("type");
            // The label falls back to the factor type, so a factor without a label still gets a
            // readable button.
            final String label = f.optString("label", type);
            Button choose = button("Use " + label);
            choose.setOnClickListener(v -> selectMFAFactor(id, type, label));
            root.addView(choose);
        }
        Button back = button("Cancel");
        back.setOnClickListener(v -> showLogin());
        root.addView(back);
        showStatus("MFA challenge expires automatically.");
    }

    /**
     * Asks the server to prepare the chosen factor for the stored challenge, then opens either the
     * device notice or code entry. JSON parsing happens on the background thread, so an unreadable
     * body lands in the connection-failure message.
     */
    private void selectMFAFactor(String factorId, String type, String label) {
        showStatus("Preparing " + label + "...");
        network.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("challenge_id", mfaChallengeId);
                body.put("factor_id", factorId);
                ApiClient.Response res = ApiClient.post(baseUrl + "/api/v1/mobile/auth/mfa/select", "", body.toString());
                JSONObject data = new JSONObject(res.body.isEmpty() ? "{}" : res.body);
                runOnUiThread(() -> {
                    if (!res.ok() || !data.optBoolean("ok")) {
                        showStatus(data.optString("message", "MFA factor could not be prepared."));
                        return;
                    }
                    // The server's method wins; the factor's own type is used only when the
                    // response omits it.
                    String method = data.optString("method", type);
                    if ("DEVICE".equalsIgnoreCase(method)) {
                        showDeviceMFAUnsupported();
                    } else {
                        showMFACodeEntry(method, label);
                    }
                });
            } catch (Exception ex) {
                runOnUiThread(() -> showStatus("MFA connection failed: " + ex.getMessage()));
            }
        });
    }

    /**
     * Device-key factors stop here; its button goes back to the sign-in form, not to the factor
     * list.
     */
    private void showDeviceMFAUnsupported() {
        clearRoot();
        addBrand();
        root.addView(title("Trusted Device Verification"));
        root.addView(card("Device-key factor", "This build does not import or expose private device keys. Choose an authenticator or phone factor for native mobile sign-in."));
        Button back = button("Choose Another MFA Method");
        back.setOnClickListener(v -> showLogin());
        root.addView(back);
    }

    private void showMFACodeEntry(String method, String label) {
        clearRoot();
        addBrand();
        root.addView(title("MFA Verification"));
        // Only PHONE gets the sent-code wording; every other method is treated as an authenticator
        // app.
        String prompt = "PHONE".equalsIgnoreCase(method)
                ? "Enter the code sent to " + label + "."
                : "Enter the current authenticator code for " + label + ".";
        root.addView(subtitle(prompt));
        EditText code = field("Verification code", false);
        // Replaces the plain text type set by field so the keyboard shows digits.
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button verify = button("Verify & Continue");
        root.addView(code);
        root.addView(verify);
        showStatus("Secure MFA verification");
        verify.setOnClickListener(v -> {
            String value = code.getText().toString().trim();
            if (value.isEmpty()) {
                toast("Enter the verification code.");
                return;
            }
            verify.setEnabled(false);
            network.execute(() -> {
                try {
                    JSONObject body = new JSONObject();
                    body.put("challenge_id", mfaChallengeId);
                    body.put("code", value);
                    ApiClient.Response res = ApiClient.post(baseUrl + "/api/v1/mobile/auth/mfa/verify", "", body.toString());
                    runOnUiThread(() -> {
                        verify.setEnabled(true);
                        try {
                            JSONObject data = new JSONObject(res.body.isEmpty() ? "{}" : res.body);
                            // Success here mirrors login: the returned cookie is saved before the
                            // dashboard loads, since the dashboard request needs it.
                            if (res.ok() && data.optBoolean("ok")) {
                                saveCookie(res.sessionCookie);
                                showDashboard();
                            } else {
                                showStatus(data.optString("message", "Verification failed."));
                            }
                        } catch (Exception e) {
                            showStatus("Verification failed.");
                        }
                    });
                } catch (Exception ex) {
                    runOnUiThread(() -> {
                        verify.setEnabled(true);
                        showStatus("MFA connection failed: " + ex.getMessage());
                    });
                }
            });
        });
    }

    /**
     * Called from onCreate before any view exists, so the status line becomes the first child. Any
     * non-ok reply or exception discards the stored cookie and shows login.
     */
    private void validateSession() {
        showStatus("Restoring secure session...");
        network.execute(() -> {
            try {
                ApiClient.Response res = ApiClient.get(baseUrl + "/api/v1/mobile/auth/session", sessionCookie);
                runOnUiThread(() -> {
                    if (res.ok()) showDashboard();
                    else {
                        clearCookie();
                        showLogin();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    clearCookie();
                    showLogin();
                });
            }
        });
    }

    /**
     * Shows a loading header first; renderDashboard later rebuilds the whole screen once data
     * arrives.
     */
    private void showDashboard() {
        clearRoot();
        addBrand();
        root.addView(title("UCAS Mobile"));
        root.addView(subtitle("Riverside Outreach · Native field and case-management workspace"));
        showStatus("Loading dashboard...");
        network.execute(() -> {
            try {
                ApiClient.Response res = ApiClient.get(baseUrl + "/api/v1/mobile/overview", sessionCookie);
                runOnUiThread(() -> renderDashboard(res));
            } catch (Exception ex) {
                runOnUiThread(() -> showStatus("Dashboard connection failed: " + ex.getMessage()));
            }
        });
    }

    private void renderDashboard(ApiClient.Response res) {
        // A redirect or 401 means the stored session is no longer valid
        if (res.code == 303 || res.code == 401) {
            clearCookie();
            showLogin();
            return;
        }
        try {
            // An empty body throws here and is reported as unreadable rather than as unavailable.
            JSONObject data = new JSONObject(res.body);
            if (!data.optBoolean("ok")) {
                showStatus("Dashboard unavailable.");
                return;
            }
            clearRoot();
            addBrand();
            root.addView(title("UCAS Mobile"));
            root.addView(subtitle(data.optString("username") + " · " + data.optString("role")));
            // Missing counts read as 0 through optInt, so a partial response still renders every
            // card.
            root.addView(card("Active Cases", String.valueOf(data.optInt("active_cases"))));
            root.addView(card("Open Work Orders", String.valueOf(data.optInt("open_work_orders"))));
            root.addView(card("Active Housing", String.valueOf(data.optInt("active_housing_placements"))));
            root.addView(card("Open Transportation", String.valueOf(data.optInt("open_transportation_rides"))));

            Button work = button("Work Orders");
            Button housing = button("Housing");
            Button rides = button("Transportation");
            Button refresh = button("Refresh");
            Button logout = button("Sign Out");
            root.addView(work);
            root.addView(housing);
            root.addView(rides);
            root.addView(refresh);
            root.addView(logout);
            work.setOnClickListener(v -> loadWorkOrders());
            housing.setOnClickListener(v -> loadCollection("/api/v1/mobile/housing", "Housing", "placements"));
            rides.setOnClickListener(v -> loadCollection("/api/v1/mobile/transportation", "Transportation", "rides"));
            refresh.setOnClickListener(v -> showDashboard());
            logout.setOnClickListener(v -> signOut());

            // The offline count is read from local storage on the UI thread, not from the server
            // response.
            int pending = MobileQueue.count(this);
            root.addView(card("Offline Queue", pending + " pending mobile update(s)"));
            // A sync button appears only when something is waiting, for example 2 pending entries.
            if (pending > 0) {
                Button flush = button("Sync Offline Queue");
                flush.setOnClickListener(v -> flushQueue());
                root.addView(flush);
            }
        } catch (Exception e) {
            showStatus("Dashboard response could not be read.");
        }
    }

    /**
     * Shared by housing and transportation: the heading picks the label and formatting, and
     * arrayKey names the JSON array to list, such as placements for Housing.
     */
    private void loadCollection(String path, String heading, String arrayKey) {
        showStatus("Loading " + heading.toLowerCase() + "...");
        network.execute(() -> {
            try {
                ApiClient.Response res = ApiClient.get(baseUrl + path, sessionCookie);
                runOnUiThread(() -> renderCollection(res, heading, arrayKey));
            } catch (Exception ex) {
                runOnUiThread(() -> showStatus(heading + " connection failed: " + ex.getMessage()));
            }
        });
    }

    private void renderCollection(ApiClient.Response res, String heading, String arrayKey) {
        try {
            // The body is parsed before the status check, so an empty or non-JSON body reports the
            // unreadable message even for a failed status.
            JSONObject data = new JSONObject(res.body);
            if (!res.ok() || !data.optBoolean("ok")) {
                showStatus(heading + " unavailable.");
                return;
            }
            clearRoot();
            root.addView(title(heading));
            root.addView(subtitle("Live RSO records from UCAS"));
            JSONArray items = data.optJSONArray(arrayKey);
            // A missing array and an empty one are handled alike with a single placeholder card.
            if (items == null || items.length() == 0) {
                root.addView(card("No records", "No matching " + heading.toLowerCase() + " records are currently assigned or visible."));
            } else {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject x = items.optJSONObject(i);
                    if (x == null) continue;
                    root.addView(card(collectionHeading(x, heading), collectionBody(x, heading)));
                }
            }
            Button back = button("Back to Dashboard");
            back.setOnClickListener(v -> showDashboard());
            root.addView(back);
        } catch (Exception e) {
            showStatus(heading + " response could not be read.");
        }
    }

    /**
     * Any heading other than Housing is formatted as transportation. For example, a placement with
     * a blank property_name and provider_name "Unit A" gets the heading "Unit A".
     */
    private String collectionHeading(JSONObject x, String heading) {
        if ("Housing".equals(heading)) {
            return first(x.optString("property_name"), x.optString("provider_name"), x.optString("placement_type"), "Housing placement");
        }
        return first(x.optString("purpose"), x.optString("vehicle_label"), "Transportation request");
    }

    private String collectionBody(JSONObject x, String heading) {
        if ("Housing".equals(heading)) {
            // optString returns an empty string for missing keys, so absent fields leave empty
            // values; unit and bed show "-" instead.
            return "Status: " + x.optString("status")
                    + "\nType: " + x.optString("placement_type")
                    + "\nUnit/Bed: " + first(x.optString("unit_number"), "-") + " / " + first(x.optString("bed_number"), "-")
                    + "\nStart: " + x.optString("start_at");
        }
        return "Status: " + x.optString("status")
                + "\nPickup: " + x.optString("pickup")
                + "\nDropoff: " + x.optString("dropoff")
                + "\nStart: " + x.optString("start_at");
    }

    private void loadWorkOrders() {
        showStatus("Loading work orders...");
        network.execute(() -> {
            try {
                ApiClient.Response res = ApiClient.get(baseUrl + "/api/v1/mobile/work-orders", sessionCookie);
                runOnUiThread(() -> renderWorkOrders(res));
            } catch (Exception ex) {
                runOnUiThread(() -> showStatus("Work-order connection failed: " + ex.getMessage()));
            }
        });
    }

    /**
     * Builds one card per work order and, under it, only the buttons its status allows. Each
     * button's lambda captures that order's own id, session id and vehicle id.
     */
    private void renderWorkOrders(ApiClient.Response res) {
        try {
            JSONObject data = new JSONObject(res.body);
            if (!res.ok() || !data.optBoolean("ok")) {
                showStatus("Work orders unavailable.");
                return;
            }
            clearRoot();
            root.addView(title("Work Orders"));
            root.addView(subtitle("Assigned field work with native action and GPS controls"));
            JSONArray items = data.optJSONArray("work_orders");
            if (items == null || items.length() == 0) {
                root.addView(card("No work orders", "No visible work orders are currently assigned."));
            } else {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject x = items.optJSONObject(i);
                    if (x == null) continue;
                    String id = x.optString("id");
                    // Falls back to the raw id when no work order number is present.
                    String number = first(x.optString("work_order_no"), id);
                    String state = x.optString("status");
                    // The active session id is preferred; work_session_id is used only when that
                    // one is blank.
                    String sessionId = first(x.optString("active_work_session_id"), x.optString("work_session_id"));
                    String vehicleId = x.optString("assigned_vehicle_id");
                    root.addView(card(number + " · " + first(x.optString("title"), x.optString("work_type"), "Field Work"),
                            "Status: " + state + "\nPriority: " + x.optString("priority") + "\nScheduled: " + x.optString("scheduled_start") + "\nLocation: " + x.optString("location")));
                    // Status matching ignores case, so "assigned" and "Assigned" both offer Start.
                    if ("Assigned".equalsIgnoreCase(state) || "Paused".equalsIgnoreCase(state)) {
                        Button start = button("Start Work");
                        start.setOnClickListener(v -> workOrderAction(id, "START"));
                        root.addView(start);
                    }
                    // Both spellings of the in-progress status are accepted for the Complete
                    // button.
                    if ("In Progress".equalsIgnoreCase(state) || "InProgress".equalsIgnoreCase(state)) {
                        Button complete = button("Complete Work");
                        complete.setOnClickListener(v -> workOrderAction(id, "COMPLETE"));
                        root.addView(complete);
                    }
                    // GPS controls need a work session to attach to, so orders without one show
                    // none.
                    if (!sessionId.isEmpty()) {
                        Button gps = button("Start Work-Session GPS");
                        gps.setOnClickListener(v -> startGps(id, sessionId, vehicleId));
                        root.addView(gps);
                        Button stopGps = button("Stop GPS");
                        stopGps.setOnClickListener(v -> stopGps());
                        root.addView(stopGps);
                    }
                }
            }
            Button back = button("Back to Dashboard");
            back.setOnClickListener(v -> showDashboard());
            root.addView(back);
        } catch (Exception e) {
            showStatus("Work-order response could not be read.");
        }
    }

    /**
     * On success the list reloads to show the new status; a non-ok reply only shows a message. A
     * thrown exception is taken as no connection and the same action is stored in the offline
     * queue for flushQueue.
     */
    private void workOrderAction(String workOrderId, String action) {
        showStatus("Updating work order...");
        network.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("work_order_id", workOrderId);
                body.put("action", action);
                body.put("notes", "Updated from UCAS native Android");
                ApiClient.Response res = ApiClient.post(baseUrl + "/api/v1/mobile/work-orders/action", sessionCookie, body.toString());
                runOnUiThread(() -> {
                    if (res.ok()) {
                        toast("Work order updated.");
                        loadWorkOrders();
                    } else {
                        showStatus("Work-order update was not accepted.");
                    }
                });
            } catch (Exception e) {
                // Connection failed: keep the update for a later sync
                runOnUiThread(() -> {
                    try {
                        JSONObject queuedBody = new JSONObject();
                        queuedBody.put("work_order_id", workOrderId);
                        queuedBody.put("action", action);
                        queuedBody.put("notes", "Queued from UCAS native Android");
                        // The queued entry carries its own path so a later flush can replay it
                        // against the same endpoint.
                        MobileQueue.enqueue(this, "/api/v1/mobile/work-orders/action", queuedBody);
                    } catch (Exception ignored) {
                    }
                    showStatus("Offline: work-order update queued for synchronization.");
                });
            }
        });
    }

    private void startGps(String workOrderId, String sessionId, String vehicleId) {
        // Only when neither permission is held does it ask for both and stop; the user has to tap
        // again after granting, since nothing resumes here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationPermissions.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            toast("Grant location permission, then tap Start GPS again.");
            return;
        }
        // Everything the service needs travels in the intent: base URL, current cookie and the
        // work order, session and vehicle ids.
        Intent i = new Intent(this, FieldLocationService.class);
        i.setAction("site.telsarex.ucas.START_FIELD_GPS");
        i.putExtra("base_url", baseUrl);
        i.putExtra("cookie", sessionCookie);
        i.putExtra("work_order_id", workOrderId);
        i.putExtra("work_session_id", sessionId);
        i.putExtra("vehicle_id", vehicleId);
        // Started as a foreground service so location tracking can go on after the activity leaves
        // the screen.
        ContextCompat.startForegroundService(this, i);
        toast("Work-session GPS started.");
    }

    /**
     * Sends the stop action to the same service class; no permission check is needed to stop.
     */
    private void stopGps() {
        Intent i = new Intent(this, FieldLocationService.class);
        i.setAction("site.telsarex.ucas.STOP_FIELD_GPS");
        startService(i);
        toast("GPS stopped.");
    }

    /**
     * Runs on the network executor, so the flush waits behind any request already queued. The
     * first element of the returned array is shown as the number synchronized, and the dashboard
     * reload then recounts what is left.
     */
    private void flushQueue() {
        showStatus("Synchronizing offline queue...");
        network.execute(() -> {
            int[] result = MobileQueue.flush(this, baseUrl, sessionCookie);
            runOnUiThread(() -> {
                toast(result[0] + " queued update(s) synchronized.");
                showDashboard();
            });
        });
    }

    private void signOut() {
        // The cookie is copied first because clearCookie empties the field before the background
        // logout request runs.
        String cookie = sessionCookie;
        clearCookie();
        network.execute(() -> {
            try {
                ApiClient.post(baseUrl + "/api/v1/mobile/auth/logout", cookie, "{}");
            } catch (Exception ignored) {
            }
        });
        // The login screen appears at once; the logout call's outcome is not awaited and its
        // errors are ignored.
        showLogin();
    }

    private void saveCookie(String cookie) {
        // A null or blank cookie leaves the stored session unchanged instead of overwriting it
        // with nothing.
        if (cookie == null || cookie.trim().isEmpty()) return;
        sessionCookie = cookie.trim();
        // apply writes in the background; the in-memory field is already updated for immediate
        // requests.
        prefs.edit().putString(KEY_COOKIE, sessionCookie).apply();
    }

    /**
     * Clears both the field and the stored copy, so a restart also shows login.
     */
    private void clearCookie() {
        sessionCookie = "";
        prefs.edit().remove(KEY_COOKIE).apply();
    }

    /**
     * Returns the first value that is not blank, trimmed, or "" if none is. For example, first("
     * ", "WO-7") gives "WO-7", and first(" ", "") gives "".
     */
    private String first(String... values) {
        for (String v : values) if (v != null && !v.trim().isEmpty()) return v.trim();
        return "";
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts density-independent pixels to pixels and rounds. For example, at density 2.75,
     * dp(18) is 49.5, which rounds to 50.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // Drops queued tasks and interrupts the one running so no new request starts after the
        // activity is gone.
        network.shutdownNow();
        super.onDestroy();
    }
}
