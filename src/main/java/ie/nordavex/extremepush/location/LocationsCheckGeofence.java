/*
 * Keeps one exit-only geofence centred on the device's last known location, so leaving a radius
 * read from preferences sends a "location_check" broadcast to GeoLocationBroadcastReceiver. start
 * makes sure the Google API connection exists: it connects it when idle, or creates the fence when
 * the connection is already connecting or connected. beginLocationMonitoring replays cached
 * locations and, when no fence is held, creates one and asks the server about the area around that
 * point. removeAndReplaceOldGeo drops the held fence and registers a new one at the latest
 * location. State lives in static fields shared by all callers: the singleton, the fence list, the
 * processStopped time read by checkOnProcess, and the permission flag.
 */
package ie.nordavex.extremepush.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.beacons.BeaconLocationReceiver;
import ie.nordavex.extremepush.google.GoogleConnectionManager;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.network.LocationsResponseHandler;
import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.util.LocationUtils;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LocationsCheckGeofence {
    public static final String TAG = "LocationsCheckGeofence";

    private static final String LOCATIONS_CHECK_GEOFENCE_REQUEST_ID = "XP_Location_GEO";
    /**
     * Holds the fence built by createGeoFence, which replaces the list each time, so it has at
     * most one entry. Null means no list has been set up yet, and getListSize handles that case
     * specially.
     */
    private static ArrayList<Geofence> mList;

    private static LocationsCheckGeofence lcg;

    /**
     * Millisecond timestamp read by checkOnProcess: if it is null or more than two minutes old,
     * monitoring is restarted.
     */
    public static Long processStopped;

    /**
     * Raised by beginLocationMonitoring when location services are off. It is not cleared in this
     * class.
     */
    public static boolean locationsPermissionNotSetFlag;

    private LocationsCheckGeofence() {
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static LocationsCheckGeofence getInstance() {
        if (lcg == null) {
            lcg = new LocationsCheckGeofence();
        }
        return lcg;
    }

    public void start(Context c) {
        try {
//			if locations are enabled
            if (SharedPrefUtils.getGeoEnabled(c)) {
                if (!GoogleConnectionManager.isCreated()) {
                    GoogleConnectionManager.create(c);
                }
//				if google api is not connected, connect it
                if (!GoogleConnectionManager.getInstance().getGoogleApi().isConnecting() && !GoogleConnectionManager.getInstance().getGoogleApi().isConnected()) {
                    GoogleConnectionManager.getInstance().connect();
                } else {
//					google api is connected, create geo fence
                    createGeoFence(CoarseLocationProvider.getInstance().getLastKnownLocation());
                }
            }
            // On Android O and above, beacon jobs are started when beacons are disabled in
            // preferences.
            if (!SharedPrefUtils.getBeaconsEnabled(c)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    BeaconLocationReceiver.getInstance().initJobs(c);
                }
            }
        } catch (Exception ex) {
            // Only a fixed message is logged; the exception itself is dropped.
            LogEventsUtils.sendLogTextMessage(TAG, "failed to start location");
        }
    }

    public void removeAndReplaceOldGeo(WeakReference contextHolder) {
        try {
            // Only the first fence's request id is removed. A live weak context uses the
            // GeofencingClient; otherwise the call falls back to the older GeofencingApi with the
            // connected Google API client.
            if (mList != null && mList.size() > 0) {
                ArrayList<String> list = new ArrayList<String>();
                list.add(mList.get(0).getRequestId());
                if (contextHolder != null && contextHolder.get() != null) {
                    GeofencingClient client = LocationServices.getGeofencingClient((Context) contextHolder.get());
                    client.removeGeofences(list)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    try {
                                        if (task.isSuccessful()) {
                                            LogEventsUtils.sendLogTextMessage(TAG, "Old locationsCheck geo removed");
                                        } else {
                                            LogEventsUtils.sendLogTextMessage(TAG, "Old locationsCheck geo not removed");
                                        }
                                    } catch (Exception ex) {
                                        LogEventsUtils.sendLogErrorMessage(TAG, ex);
                                    }
                                }
                            });
                } else {
                    LocationServices.GeofencingApi.removeGeofences(GoogleConnectionManager.getInstance().getGoogleApi(), list);
                }
                // Taken off the local list at once, whatever the asynchronous removal later
                // reports.
                mList.remove(0);
            }
            // A fresh fence is created whenever a last known location exists, even if the list was
            // already empty.
            if (CoarseLocationProvider.getInstance().getLastKnownLocation() != null)
                createGeoFence(CoarseLocationProvider.getInstance().getLastKnownLocation());
        } catch (Exception ex) {
            LogEventsUtils.sendLogTextMessage(TAG, "Failed to begin replace geofences");
        }
    }

    public void beginLocationMonitoring() {
        try {
            if (SharedPrefUtils.getOldLocations(PushConnector.appContextHolder.get()) != null &&
                    !SharedPrefUtils.getOldLocations(PushConnector.appContextHolder.get()).equals("")) {
                // The cached server response is replayed through the normal location handler as if
                // an HTTP 200 had just arrived, with no headers.
                new LocationsResponseHandler(PushConnector.appContextHolder.get()).onSuccess(200, null, SharedPrefUtils.getOldLocations(PushConnector.appContextHolder.get()));
            }

            // getListSize returns 1 when it has to call start instead, so no fence is created or
            // checked yet; 0 means a connected API with no fence.
            if (getInstance().getListSize(PushConnector.appContextHolder.get()) == 0) {
                if (CoarseLocationProvider.getInstance().getLastKnownLocation() != null) {
                    createGeoFence(CoarseLocationProvider.getInstance().getLastKnownLocation());
                    // After the fence is placed, the server is asked for locations near the same
                    // point.
                    ConnectionManager.getInstance().checkLocations(PushConnector.appContextHolder.get().getApplicationContext(), CoarseLocationProvider.getInstance().getLastKnownLocation());
                }
            }

            if (!LocationUtils.isLocationEnabled(PushConnector.appContextHolder.get())) {
                locationsPermissionNotSetFlag = true;
            }
        } catch (Exception ex) {
            LogEventsUtils.sendLogTextMessage(TAG, "Failed to begin location monitioring");
        }
    }

    /**
     * Returns the fence count, or decides what to do about a null list. With a null list and a
     * connected API it creates an empty list and returns 0. With a null list and no API it calls
     * start and returns 1, a non-zero value that holds callers back. With a list it returns the
     * list's size.
     */
    public int getListSize(Context context) {
        int size = 0;
        if (mList == null) {
            if (GoogleConnectionManager.isCreated() && GoogleConnectionManager.getInstance().isGoogleApiConnected()) {
                mList = new ArrayList<Geofence>();
                size = 0;
            } else {
                start(context);
                size = 1;
            }
        } else {
            size = mList.size();
        }
        return size;
    }

    public void createGeoFence(Location l) {
        try {
            if (PushConnector.appContextHolder.get() != null) {
                if (l != null) {
                    // Fallback locations stored in preferences are parsed and registered as
                    // proximity alerts before the check fence is added.
                    if (!TextUtils.isEmpty(SharedPrefUtils.getFallbackLocations(PushConnector.appContextHolder.get()))) {
                        new LocationsResponseHandler(PushConnector.appContextHolder.get()).createProximityAlerts(ResponseParser.parseLocations(SharedPrefUtils.getFallbackLocations(PushConnector.appContextHolder.get()), PushConnector.appContextHolder.get()));
                    }
                    SharedPrefUtils.setLastLocation(l, PushConnector.appContextHolder.get());
                    // The list is replaced, not appended to, so it holds exactly the one fence
                    // built below.
                    mList = new ArrayList<Geofence>();
                    // The radius comes from preferences and is in metres, as setCircularRegion
                    // expects. The fence never expires and reacts only to exits.
                    mList.add(new Geofence.Builder().setRequestId(LOCATIONS_CHECK_GEOFENCE_REQUEST_ID).setCircularRegion(l.getLatitude(), l.getLongitude(),
                            SharedPrefUtils.getLocationDistance(PushConnector.appContextHolder.get())).setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build());

                    // INITIAL_TRIGGER_EXIT makes the fence fire at once if the device is already
                    // outside it when the fence is added.
                    GeofencingRequest request = new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT).addGeofences(mList).build();
                    Intent intent = new Intent(PushConnector.appContextHolder.get(), GeoLocationBroadcastReceiver.class);
                    intent.setAction("location_check");
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                    // fence, replacing its extras; FLAG_MUTABLE lets the system add the geofence
                    // event to it.
                    PendingIntent pIntent = PendingIntent.getBroadcast(PushConnector.appContextHolder.get(), 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    GeofencingClient client = LocationServices.getGeofencingClient(PushConnector.appContextHolder.get());
                    // The outcome is only logged; mList keeps the fence even when adding it fails.
                    client.addGeofences(request, pIntent)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    try {
                                        if (task.isSuccessful()) {
                                            LogEventsUtils.sendLogTextMessage(TAG, "New LocationsCheck geo added");
                                        } else {
                                            LogEventsUtils.sendLogTextMessage(TAG, "New LocationsCheck geo not added");
                                        }
                                    } catch (Exception ex) {
                                        LogEventsUtils.sendLogErrorMessage(TAG, ex);
                                    }
                                }
                            });
                }
            }
        } catch (Exception ex) {
            LogEventsUtils.sendLogTextMessage(TAG, "failed to add geofences");
        }
    }

    /**
     * Example: processStopped = 1000 and now = 121001 give a gap of 120001 ms, which is over
     * 120000, so monitoring restarts. A gap of exactly 120000 does not restart it.
     */
    public void checkOnProcess() {
        LogEventsUtils.sendLogTextMessage(TAG, "checking on process");
        if (processStopped == null) {
            LogEventsUtils.sendLogTextMessage(TAG, "location monitoring process stopped. Restarting...");
            beginLocationMonitoring();
        } else if (System.currentTimeMillis() - processStopped > (60 * 2 * 1000L)) {
            LogEventsUtils.sendLogTextMessage(TAG, "location monitoring process stopped. Restarting...");
            beginLocationMonitoring();
        }
    }

}
