/*
 * Wraps a single GoogleApiClient with the location API. The caller must run create, then connect;
 * getInstance returns null before create. When the client connects, location monitoring begins in
 * LocationsCheckGeofence. A suspended or failed connection is only logged and starts nothing.
 */
package ie.nordavex.extremepush.google;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import ie.nordavex.extremepush.location.LocationsCheckGeofence;
import ie.nordavex.extremepush.util.LogEventsUtils;

/**
 * Holds the connection to Google Play services' location API; location monitoring begins once it
 * is connected.
 */
public class GoogleConnectionManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = GoogleConnectionManager.class.getSimpleName();
    /**
     * Set only by create; it is null until then, and isCreated lets callers check for that.
     */
    private static GoogleConnectionManager instance;

    private final GoogleApiClient mGoogleApi;

    /**
     * Built on the application context so the client does not hold an activity; this object
     * receives both the connection callbacks and the failure callback.
     */
    private GoogleConnectionManager(Context context) {
        mGoogleApi = new GoogleApiClient.Builder(context.getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Each call builds a new client and replaces the old instance without disconnecting it.
     */
    public static void create(Context context) {
        instance = new GoogleConnectionManager(context);
    }

    public static boolean isCreated() {
        return instance != null;
    }

    /**
     * Returns null if create has not been called yet.
     */
    public static GoogleConnectionManager getInstance() {
        return instance;
    }

    public GoogleApiClient getGoogleApi() {
        return mGoogleApi;
    }

    /**
     * Connection is asynchronous; onConnected or onConnectionFailed reports the outcome later.
     */
    public void connect() {
        mGoogleApi.connect();
    }

    public boolean isGoogleApiConnected() {
        return mGoogleApi.isConnected();
    }

    /**
     * Location monitoring begins only here, so it needs connect to have been called and to have
     * succeeded.
     */
    @Override
    public void onConnected(Bundle bundle) {
        LocationsCheckGeofence.getInstance().beginLocationMonitoring();
    }

    /**
     * cause is the integer reason code that Play services passes in; it is only logged.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        LogEventsUtils.sendLogTextMessage(TAG, "Google API connection suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        LogEventsUtils.sendLogTextMessage(TAG, "Google API connection failed: " + result);
    }
}
