/*
 * Robolectric tests of the SDK's location side. Setup grants location permissions, places the
 * device at a fixed spot, enables geo with a 250 m check distance and starts the SDK, returning a
 * PushServer that is stopped after each test. The tests call receivers and handlers directly with
 * hand-built intents. They then wait with AppSetup.runUntil for asynchronous effects: stored
 * locations, registered pending intents, log lines, upstream broadcasts and reports recorded by
 * the server. proximityAlertsWatched both probes and cancels the alert intent, so each call sees
 * only what was registered since the previous one.
 */
package ie.nordavex.extremepush.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.beacons.BeaconLocationReceiver;
import ie.nordavex.extremepush.google.FCMSender;
import ie.nordavex.extremepush.google.GoogleConnectionManager;
import ie.nordavex.extremepush.network.LocationsResponseHandler;
import ie.nordavex.extremepush.network.UnauthorizedHandlerLocation;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;
import quaranex.AppSetup;

@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

    /**
     * One fallback location with a 200 m radius. Its id is the one the hit and exit reports are
     * expected to carry back.
     */
    private static final String CITY_CENTRE = "{\"locations\":[{\"id\":\"city-centre\",\"latitude\":51.8985,\"longitude\":-8.4756,\"radius\":200}]}";

    private Application app;
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before startSdk, so the SDK starts with location permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Gives the shadow LocationManager a last known position at the centre of the fallback
        // location.
        moveTo(51.8985, -8.4756);
        // commit writes synchronously, so these settings are stored before startSdk runs.
        AppSetup.settings(app).putBoolean(SharedPrefUtils.GEO_ENABLED, true).putFloat(SharedPrefUtils.LOCATION_DISTANCE, 250f).commit();
        server = AppSetup.startSdk(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Feeds a network-provider fix stamped with the current time to the shadow LocationManager. It
     * returns the fix, so a test can hand the same Location to the code under test.
     */
    private Location moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        return location;
    }

    private boolean proximityAlertsWatched() {
        // FLAG_NO_CREATE returns the existing broadcast for request code 1 and the proximity-alert
        // action, or null when none is registered. Nothing new is created by this probe.
        PendingIntent alerts = PendingIntent.getBroadcast(app, 1, new Intent(app, GeoLocationBroadcastReceiver.class)
                .setAction(LocationsResponseHandler.PROXIMITY_ALERT), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // Cancelling what was found means the next call reports only a registration made after
        // this one.
        if (alerts != null) {
            alerts.cancel();
        }
        return alerts != null;
    }

    @Test
    public void startConnectsAndTheCheckFenceIsOneExitFenceAtTheLastLocation() throws Exception {
        // startSdk in setUp must have created the Google connection. The test then waits for the
        // log line that says connecting failed before it goes on.
        assertTrue(GoogleConnectionManager.isCreated());
        AppSetup.runUntil(() -> ShadowLog.getLogsForTag("GoogleConnectionManager").stream()
                .anyMatch(log -> log.msg.startsWith("Google API connection failed")));

        // With only the fallback location stored, creating the fence from a position away from the
        // centre is expected to do three things: leave one geofence listed, store that position as
        // the last location and register the proximity alert.
        AppSetup.settings(app).putString(SharedPrefUtils.FALLBACK_LOCATIONS, CITY_CENTRE).commit();
        LocationsCheckGeofence.getInstance().createGeoFence(moveTo(51.85, -8.29));
        assertEquals(1, LocationsCheckGeofence.getInstance().getListSize(app));
        // Read raw from the file as a string, matching how setLastLocation stores it.
        assertEquals("51.85", app.getSharedPreferences(SharedPrefUtils.PREFERENCES, Context.MODE_PRIVATE)
                .getString("last_latitude", null));
        assertTrue(proximityAlertsWatched());
        // The location-check broadcast, request code 0, must have been registered and must be
        // mutable. The shadow needs an existing pending intent to answer isImmutable.
        assertFalse(shadowOf(PendingIntent.getBroadcast(app, 0, new Intent(app, GeoLocationBroadcastReceiver.class)
                .setAction("location_check"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)).isImmutable());
        // Waits for the log line that reports the check geofence as not added, the outcome
        // expected here after the failed connection.
        AppSetup.runUntil(() -> ShadowLog.getLogsForTag(LocationsCheckGeofence.TAG).stream()
                .anyMatch(log -> log.msg.equals("New LocationsCheck geo not added")));
    }

    @Test
    public void leavingTheFenceChecksLocationsNearTheNewPosition() throws Exception {
        moveTo(51.90, -8.47);
        // Firing the location-check broadcast at a new position is expected to fetch locations
        // near it. Only the nearby one, harbour, should be kept among the old locations.
        new GeoLocationBroadcastReceiver().onReceive(app, new Intent("location_check"));
        AppSetup.runUntil(() -> SharedPrefUtils.getOldLocations(app).contains("harbour"));
        assertFalse(SharedPrefUtils.getOldLocations(app).contains("far-away"));
        // The alert is registered again and the check fence is rebuilt as a single fence.
        assertTrue(proximityAlertsWatched());
        assertEquals(1, LocationsCheckGeofence.getInstance().getListSize(app));
    }

    @Test
    public void monitoringReplaysKeptLocationsWhenStoppedOverTwoMinutesAgo() throws Exception {
        SharedPrefUtils.setOldLocations(CITY_CENTRE, app);
        // Starting the SDK is expected to have scheduled an alarm aimed at BeaconLocationReceiver.
        // Its saved intent is replayed below.
        PendingIntent alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        assertEquals(BeaconLocationReceiver.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());

        // Three cases: monitoring never stopped (null), stopped one minute ago, and stopped three
        // minutes ago. Kept locations should be replayed, registering the alert, in the first and
        // third cases only.
        long[] stoppedAgo = {-1, 60_000, 180_000};
        boolean[] replayed = {true, false, true};
        for (int i = 0; i < stoppedAgo.length; i++) {
            // Clears any alert left by the previous round, so the assertion below sees only this
            // round's.
            proximityAlertsWatched();
            LocationsCheckGeofence.processStopped = stoppedAgo[i] < 0 ? null : System.currentTimeMillis() - stoppedAgo[i];
            new BeaconLocationReceiver().onReceive(app, shadowOf(alarm).getSavedIntent());
            assertEquals(replayed[i], proximityAlertsWatched());
        }

        // With location switched off, beginning monitoring is expected to raise the
        // permission-not-set flag.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        LocationsCheckGeofence.getInstance().beginLocationMonitoring();
        assertTrue(LocationsCheckGeofence.locationsPermissionNotSetFlag);
    }

    @Test
    public void proximityAlertHitAndExitAreReported() throws Exception {
        Location here = moveTo(51.8985, -8.4756);
        // Enter is expected to be reported to /location/hit and exit to /location/exit, in that
        // order.
        int[] transitions = {Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT};
        String[] paths = {"/location/hit", "/location/exit"};
        for (int i = 0; i < transitions.length; i++) {
            // The geofence is packed as the bytes of a marshalled Parcel, which is the form the
            // list extra is given in here.
            Parcel parcel = Parcel.obtain();
            ((Parcelable) new Geofence.Builder().setRequestId("city-centre").setCircularRegion(51.8985, -8.4756, 200)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transitions[i]).build()).writeToParcel(parcel, 0);
            ArrayList<byte[]> geofences = new ArrayList<>();
            geofences.add(parcel.marshall());
            new GeoLocationBroadcastReceiver().onReceive(app, new Intent(LocationsResponseHandler.PROXIMITY_ALERT)
                    .putExtra("com.google.android.location.intent.extra.transition", transitions[i])
                    .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", here));
            // An effectively final copy of the count for the lambda. The i-th report must match
            // the i-th transition.
            int reported = i + 1;
            AppSetup.runUntil(() -> server.reports.size() == reported);
            JSONObject report = server.reports.get(i);
            assertEquals(paths[i], report.getString("path"));
            assertEquals("city-centre", report.getString("location_id"));
            assertEquals(51.8985, report.getDouble("latitude"), 1e-9);
        }
    }

    /**
     * Waits until at least count upstream send broadcasts exist, then returns the count-th one,
     * counting from 1 in broadcast order.
     */
    private Intent upstreamSent(int count) throws InterruptedException {
        AppSetup.runUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.google.android.gcm.intent.SEND".equals(i.getAction())).count() >= count);
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.google.android.gcm.intent.SEND".equals(i.getAction())).skip(count - 1).findFirst().get();
    }

    @Test
    public void upstreamMessageGoesToFirebaseWithItsIdAndTtl() throws Exception {
        new FCMSender().sendUpstream(app, Map.of("event", "test"));
        Intent send = upstreamSent(1);
        assertEquals(AppSetup.SENDER_ID + "@fcm.googleapis.com", send.getStringExtra("google.to"));
        // The message id is expected to be the server device id followed by two numeric parts,
        // each joined by a hyphen.
        assertTrue(send.getStringExtra("google.message_id").matches(SharedPrefUtils.getServerDeviceId(app) + "-\\d+-\\d+"));
        // The ttl extra is compared as text, so its boxed type does not matter.
        assertEquals("600", String.valueOf(send.getExtras().get("google.ttl")));
        assertEquals("test", send.getStringExtra("event"));
    }

    @Test
    public void codeMinus14ResendsEachReportUpstreamThenTellsTheHandler() throws Exception {
        List<Integer> told = new ArrayList<>();
        TextHttpResponseHandler handler = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                told.add(statusCode);
            }
        };
        Location here = moveTo(51.8985, -8.4756);
        BeaconData beacon = new BeaconData("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 7, 9);
        // Location reports carry the Location and a location id, while beacon reports carry the
        // BeaconData instead.
        UnauthorizedHandlerLocation[] reports = {
                new UnauthorizedHandlerLocation(app, handler, here, "city-centre", "locationHit"),
                new UnauthorizedHandlerLocation(app, handler, here, "city-centre", "locationExit"),
                new UnauthorizedHandlerLocation(app, handler, beacon, "iBeaconHit"),
                new UnauthorizedHandlerLocation(app, handler, beacon, "iBeaconExit")};
        String[] events = {"location_hit", "location_exit", "beacon_hit", "beacon_exit"};
        for (int i = 0; i < reports.length; i++) {
            // A failure body with code -14 is expected to resend the report upstream under the
            // matching event name, then still pass the failure to the wrapped handler.
            reports[i].onFailure(400, null, "{\"code\":-14}", null);
            Intent send = upstreamSent(i + 1);
            assertEquals(events[i], send.getStringExtra("event"));
            // Only the location events carry location_id. Only the beacon events carry major,
            // which is the beacon's 7 as text.
            assertEquals(i < 2 ? "city-centre" : null, send.getStringExtra("location_id"));
            assertEquals(i < 2 ? null : "7", send.getStringExtra("major"));
        }
        assertEquals(List.of(400, 400, 400, 400), told);

        // Any other code, here 5 with status 500, is expected not to reach the wrapped handler, so
        // the count stays at four.
        reports[0].onFailure(500, null, "{\"code\":5}", null);
        assertEquals(4, told.size());
    }
}
