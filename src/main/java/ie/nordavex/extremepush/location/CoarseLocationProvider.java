/*
 * Picks the most recent last-known location among the enabled location providers. It reads the
 * context from PushConnector, so it returns null before the SDK has started. It never requests a
 * new fix.
 */
package ie.nordavex.extremepush.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.util.LogEventsUtils;

/**
 * The newest last known location among the device's enabled providers.
 */
public class CoarseLocationProvider {

    private static final String TAG = CoarseLocationProvider.class.getSimpleName();
    private static CoarseLocationProvider instance;

    public static CoarseLocationProvider getInstance() {
        if (instance == null) {
            instance = new CoarseLocationProvider();
        }
        return instance;
    }

    /**
     * Example: with gps fixed at time 1000 and network at time 2000, the network fix is returned;
     * with no fix from any provider, the result is null.
     */
    public Location getLastKnownLocation() {
        Context context = PushConnector.appContextHolder.get();
        // The context is null when PushConnector has not started.
        if (context == null) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            // getProviders(true) lists enabled providers only.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Only a strictly newer time replaces the current pick, so on equal times the
                // provider listed first wins.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            // Missing location permission ends the loop; the newest fix found before the exception
            // is returned, which may be null.
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
        // Null when no enabled provider had a last-known fix.
        return newest;
    }
}
