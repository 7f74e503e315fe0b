/*
 * Handles the reply to a location check. The reply text is stored as the old locations. Each
 * location in it is turned into a geofence and registered with Play services, whose events are
 * broadcast to GeoLocationBroadcastReceiver. The context is held weakly, and work stops if it has
 * been collected.
 */
package ie.nordavex.extremepush.network;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.location.GeoLocationBroadcastReceiver;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Keeps the locations the server sends and watches each of them with a geofence.
 */
public class LocationsResponseHandler extends LogFailureResponseHandler {

    private static final String TAG = LocationsResponseHandler.class.getSimpleName();
    /**
     * Action of the geofence broadcast; GeoLocationBroadcastReceiver sends any action other than
     * "location_check" to event parsing.
     */
    public static final String PROXIMITY_ALERT = "proximity_alert";
    /**
     * Weak, so a pending request does not keep the context alive.
     */
    private WeakReference<Context> contextHolder;

    public LocationsResponseHandler(Context context) {
        super(TAG, "Failed to check locations: ");
        contextHolder = new WeakReference<Context>(context);
    }

    /**
     * Does not call super; it logs the reply itself before checking the context.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Context context = contextHolder.get();
        LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + responseString);
        if (context == null) {
            return;
        }
        // The raw reply is stored before parsing, even if it holds no usable locations.
        SharedPrefUtils.setOldLocations(responseString, context);
        // A reply missing "locations" parses to an empty list, which registers nothing.
        createProximityAlerts(ResponseParser.parseLocations(responseString, context));
    }

    /**
     * Public, so a stored list of fences can be registered again without a new request.
     */
    public void createProximityAlerts(ArrayList<Geofence> geofences) {
        Context context = contextHolder.get();
        // GeofencingRequest.Builder rejects a request with no geofences, so an empty list returns
        // early.
        if (context == null || geofences.isEmpty()) {
            return;
        }
        // INITIAL_TRIGGER_ENTER makes Play services fire an enter event at once for fences the
        // device is already inside.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(geofences).build();
        // Every fence shares this one intent, so the receiver tells them apart by each fence's
        // request id.
        Intent intent = new Intent(context, GeoLocationBroadcastReceiver.class);
        intent.setAction(PROXIMITY_ALERT);
        // Mutable, so that Play services can add the geofencing event to it.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Play services replaces a registered fence with the same request id, so a repeated
        // location id replaces its old fence rather than adding a second one.
        LocationServices.getGeofencingClient(context).addGeofences(request, pIntent)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        LogEventsUtils.sendLogTextMessage(TAG, task.isSuccessful()
                                ? "Proximity alerts added" : "Proximity alerts not added");
                    }
                });
    }
}
