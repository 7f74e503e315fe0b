/*
 * Receives two kinds of broadcast. The "location_check" action means the device left the fence
 * around its last check. That fence is replaced, and the server is asked for nearby locations
 * using the newest known fix. Any other action is read as a geofencing event from Play services.
 * For an event, each triggering fence's request id is reported to the server as a hit on entry or
 * an exit on exit.
 */
package ie.nordavex.extremepush.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;

/**
 * Hears the geofences: leaving the locations-check fence moves it and checks locations at the new
 * position; entering or leaving a server location is reported.
 */
public class GeoLocationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = GeoLocationBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // This branch must run before GeofencingEvent parsing, because a location-check broadcast
        // is not handled as a geofencing event.
        if ("location_check".equals(intent.getAction())) {
            // The old fence is replaced first, so monitoring continues around the device's new
            // position.
            LocationsCheckGeofence.getInstance().removeAndReplaceOldGeo(new WeakReference<Context>(context));
            // The server check is skipped when no fix is available, such as before the SDK started
            // or without permission.
            Location location = CoarseLocationProvider.getInstance().getLastKnownLocation();
            if (location != null) {
                ConnectionManager.getInstance().checkLocations(context.getApplicationContext(), location);
            }
            // Return so that a location-check broadcast is not also parsed as a geofencing event.
            return;
        }
        // Broadcasts with the "proximity_alert" action set in LocationsResponseHandler arrive
        // here.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Missing, failed or empty events are logged and dropped, with nothing sent to the server.
        if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
            LogEventsUtils.sendLogTextMessage(TAG, "No geofence event in " + intent);
            return;
        }
        // One triggering location and one transition type apply to every fence in this event.
        Location location = event.getTriggeringLocation();
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // Transitions other than enter and exit, such as dwell, send nothing.
            if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                ConnectionManager.getInstance().hitLocation(context, geofence.getRequestId(), location);
            } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
                ConnectionManager.getInstance().exitLocation(context, geofence.getRequestId(), location);
            }
        }
    }
}
