/*
 * Drives the signed-in flows end to end against UcasStandIn. It covers dashboard counts, the
 * housing and transportation lists, starting and completing a work order, queuing an action while
 * the server is down and syncing it later, and the work-session GPS path from the permission
 * request through posted fixes to stopping. Each test checks both what the screen shows and what
 * the server recorded, using the server's workOrder and fixes accessors.
 */
package site.telsarex.ucas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import standin.UcasStandIn;

public class FieldWorkTest extends AppHarness {
    /**
     * Card text of the first work order, with the status in %s. The same string checks the card as
     * Assigned, In Progress and Completed.
     */
    private static final String ORDER_301 = "WO-2026-0301 · Replace entry lock\nStatus: %s\nPriority: High\nScheduled: 2026-12-16 09:00\nLocation: 14 Alder St, Unit 2";

    /**
     * Signs in as the field-technician account that owns the work orders. It then waits for the
     * list's subtitle, so the list has loaded before a test goes on.
     */
    private void openWorkOrders() {
        signIn("mreyes", "Field-Ready-24");
        tap("Work Orders");
        waitForText("Assigned field work with native action and GPS controls");
    }

    @Test
    public void dashboardCountsTheAccountsRecords() throws Exception {
        signIn("mreyes", "Field-Ready-24");
        waitForText("mreyes · Field Technician");
        // Compares the whole screen in order, so any view that is added, removed or reordered
        // fails this. The counts come from the server's records for this account.
        assertEquals(Arrays.asList("UCAS Mobile", "mreyes · Field Technician", "Active Cases\n2", "Open Work Orders\n1",
                "Active Housing\n1", "Open Transportation\n1", "Work Orders", "Housing", "Transportation", "Refresh",
                "Sign Out", "Offline Queue\n0 pending mobile update(s)"), screen());

        // A new server instance holds no sessions, so the stored cookie is unknown to it. Refresh
        // must then return to sign-in and drop the cookie.
        server.stop();
        server = new UcasStandIn().start();
        tap("Refresh");
        waitForText("UCAS Staff Sign In");
        assertFalse(session().contains("session_cookie"));
    }

    @Test
    public void housingAndTransportationListTheAccountsRecords() {
        signIn("mreyes", "Field-Ready-24");
        tap("Housing");
        waitForText("Back to Dashboard");
        assertEquals(Arrays.asList("Housing", "Live RSO records from UCAS",
                "Alder Street Residence\nStatus: Active\nType: Transitional\nUnit/Bed: 2 / B\nStart: 2026-11-02",
                "Oak House\nStatus: Ended\nType: Emergency\nUnit/Bed: - / -\nStart: 2026-09-10", "Back to Dashboard"), screen());
        tap("Back to Dashboard");
        tap("Transportation");
        waitForText("Back to Dashboard");
        assertEquals(Arrays.asList("Transportation", "Live RSO records from UCAS",
                "Clinic appointment\nStatus: Scheduled\nPickup: 14 Alder St\nDropoff: Riverside Clinic\nStart: 2026-12-17 08:15",
                "Court hearing\nStatus: Completed\nPickup: 9 Birch Ct\nDropoff: County Courthouse\nStart: 2026-12-01 09:00",
                "Back to Dashboard"), screen());

        tap("Back to Dashboard");
        tap("Sign Out");
        // A second account with no housing records checks the empty-list text.
        submit("lpatel", "Quiet-Week-08");
        tap("Housing");
        waitForText("No records\nNo matching housing records are currently assigned or visible.");
    }

    @Test
    public void workOrdersStartCompleteAndRefusal() throws Exception {
        openWorkOrders();
        assertEquals(Arrays.asList("Work Orders", "Assigned field work with native action and GPS controls",
                String.format(ORDER_301, "Assigned"), "Start Work",
                "WO-2026-0302 · Furnace inspection\nStatus: Completed\nPriority: Normal\nScheduled: 2026-12-14 13:00\nLocation: 9 Birch Ct",
                "Back to Dashboard"), screen());
        tap("Start Work");
        waitForText(String.format(ORDER_301, "In Progress"));
        assertEquals("In Progress", server.workOrder("301").getString("status"));
        // After the start, the card at index 2 is followed by the complete and the two GPS
        // controls, which are indexes 3 to 5.
        assertEquals(Arrays.asList("Complete Work", "Start Work-Session GPS", "Stop GPS"), screen().subList(3, 6));

        // The view is kept so the same button can be clicked again after completion. That sends a
        // second COMPLETE, which the server refuses, and the refusal text must appear.
        TextView complete = find("Complete Work");
        complete.performClick();
        waitForText(String.format(ORDER_301, "Completed"));
        assertEquals("Completed", server.workOrder("301").getString("status"));
        complete.performClick();
        waitForText("Work-order update was not accepted.");
    }

    @Test
    public void offlineActionIsQueuedAndSynchronized() throws Exception {
        openWorkOrders();
        // With the server down the start cannot be sent, so the app must queue it and say so.
        server.stop();
        tap("Start Work");
        waitForText("Offline: work-order update queued for synchronization.");
        // Restarting the same instance keeps its in-memory sessions, so the stored cookie still
        // works for the sync.
        server.start();
        tap("Back to Dashboard");
        waitForText("Offline Queue\n1 pending mobile update(s)");
        tap("Sync Offline Queue");
        waitForToast("1 queued update(s) synchronized.");
        waitForText("Offline Queue\n0 pending mobile update(s)");
        // After a successful sync the queue is empty and the sync button is gone.
        assertNull(find("Sync Offline Queue"));
        // Confirms that the queued START reached the server, not just that the queue was emptied.
        assertEquals("In Progress", server.workOrder("301").getString("status"));
    }

    @Test
    public void workSessionGpsAsksPermissionThenReportsFixesUntilStopped() throws Exception {
        openWorkOrders();
        tap("Start Work");
        tap("Start Work-Session GPS");
        // Without the permission, the first tap asks for it and tells the user to tap again
        // instead of starting the service.
        waitForToast("Grant location permission, then tap Start GPS again.");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Denying the request must leave the service unstarted, which getNextStartedService
        // confirms by returning null.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        waitForToast("Location permission was not granted.");
        Application app = RuntimeEnvironment.getApplication();
        assertNull(shadowOf(app).getNextStartedService());

        // Granting the permission through the shadow lets the next tap pass the permission check
        // without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap("Start Work-Session GPS");
        waitForToast("Work-session GPS started.");
        Intent start = shadowOf(app).getNextStartedService();
        // The work-session id is read from the server, which made it during START, so the intent
        // must carry that exact value.
        String workSession = server.workOrder("301").getString("active_work_session_id");
        assertEquals(FieldLocationService.class.getName(), start.getComponent().getClassName());
        assertArrayEquals(new String[]{"site.telsarex.ucas.START_FIELD_GPS", "https://ucas.example", session().getString("session_cookie", ""), "301", workSession, "veh-12"},
                new String[]{start.getAction(), start.getStringExtra("base_url"), start.getStringExtra("cookie"),
                        start.getStringExtra("work_order_id"), start.getStringExtra("work_session_id"), start.getStringExtra("vehicle_id")});

        // Robolectric does not run a started service by itself. The test builds the service from
        // the captured intent and delivers it as start id 1.
        ServiceController<FieldLocationService> service = Robolectric.buildService(FieldLocationService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        LocationManager locations = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5231);
        fix.setLongitude(-122.6765);
        fix.setAccuracy(8);
        fix.setTime(1765870000000L);
        // The shadow LocationManager hands the fix to registered listeners, and the service then
        // posts it on its worker thread. waitFor polls until the server has stored exactly one fix
        // for this session.
        shadowOf(locations).simulateLocation(fix);
        waitFor(() -> server.fixes(workSession).length() == 1);
        JSONObject sent = server.fixes(workSession).getJSONObject(0);
        assertEquals(45.5231, sent.getDouble("latitude"), 1e-9);
        assertEquals("veh-12", sent.getString("vehicle_id"));

        tap("Stop GPS");
        waitForToast("GPS stopped.");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("site.telsarex.ucas.STOP_FIELD_GPS", stop.getAction());
        // The stop intent is delivered to the same service instance. It must stop itself, leave
        // the foreground and unregister its location listener.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
