/*
 * Runs as a foreground service that listens for GPS fixes on the main looper between a start
 * intent and a stop intent, and posts each fix as JSON to the server's work-session location
 * endpoint. The start intent supplies the base URL, the session cookie and the work-order,
 * work-session and vehicle ids. These are kept in fields and read again for every later fix. Posts
 * run one at a time on a single background thread, so network calls stay off the main thread.
 * onDestroy removes the listener and shuts that thread down.
 */
package site.telsarex.ucas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Foreground service that reports the device's location for one work session while field work
 * runs. MainActivity starts it with START_FIELD_GPS and ends it with STOP_FIELD_GPS.
 */
public class FieldLocationService extends Service implements LocationListener {
    private static final String CHANNEL = "ucas_field_gps";
    private static final int NOTIFICATION_ID = 4101;

    /**
     * A single worker thread, so fixes are posted in the order they arrive and never concurrently.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private LocationManager locationManager;
    private String baseUrl = "";
    private String cookie = "";
    private String workOrderId = "";
    private String workSessionId = "";
    private String vehicleId = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // Stop is checked first, so it works even if no start was ever handled. Updates are
        // removed before stopSelf, so no new fix is queued afterwards.
        if ("site.telsarex.ucas.STOP_FIELD_GPS".equals(action)) {
            stopUpdates();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any other action, including one from a null intent, is ignored, and the system does not
        // restart the service for it.
        if (!"site.telsarex.ucas.START_FIELD_GPS".equals(action)) return START_NOT_STICKY;
        baseUrl = intent.getStringExtra("base_url");
        cookie = intent.getStringExtra("cookie");
        workOrderId = intent.getStringExtra("work_order_id");
        workSessionId = intent.getStringExtra("work_session_id");
        vehicleId = intent.getStringExtra("vehicle_id");
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // The channel must exist before a notification that names it can be shown. Creating it
        // again with the same id and values has no effect.
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "Work-session GPS", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setContentTitle("UCAS work-session GPS")
                .setContentText("Reporting location for work order " + workOrderId)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // Removes the listener left by an earlier start, so a repeated start never leaves two
        // registrations.
        stopUpdates();
        locationManager = getSystemService(LocationManager.class);
        try {
            // Asks for a fix at most every 15 seconds and only after a move of at least 10 metres.
            // Callbacks arrive on the main looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 10, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // Without permission or a GPS provider no fix arrives; the service stays until stopped.
        }
        // If the system kills the service, START_REDELIVER_INTENT makes it resend this start
        // intent with its extras, which restores the ids and the cookie.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the JSON build and the post happen on the worker; the callback itself returns at
        // once on the main thread.
        network.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("work_order_id", workOrderId);
                body.put("work_session_id", workSessionId);
                body.put("vehicle_id", vehicleId);
                body.put("latitude", location.getLatitude());
                body.put("longitude", location.getLongitude());
                body.put("accuracy", location.getAccuracy());
                // The fix's own timestamp, written as ISO-8601 UTC text ending in Z, not the time
                // of sending.
                body.put("recorded_at", Instant.ofEpochMilli(location.getTime()).toString());
                // The answer is not read, so a fix the server rejects is dropped just as one that
                // fails to send.
                ApiClient.post(baseUrl + "/api/v1/mobile/work-sessions/location", cookie, body.toString());
            } catch (Exception ignored) {
                // A fix that cannot be sent is dropped; the next one follows shortly.
            }
        });
    }

    private void stopUpdates() {
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    @Override
    public void onDestroy() {
        stopUpdates();
        // shutdown lets posts that are already queued finish but accepts no new ones.
        network.shutdown();
        super.onDestroy();
    }
}
