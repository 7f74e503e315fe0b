/*
 * Builds the string maps for location and beacon events sent upstream through FCM. Every map
 * starts from the same three keys: the event name, the stored device id and the current time. Each
 * value is text, so numbers are written in decimal form. No map is sent here; each is returned to
 * the caller.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.location.Location;

import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The data of the location and beacon events that are sent upstream through FCM.
 */
public class RequestBuilder {

    /**
     * Each public builder only picks the event name and hands off to locationData or beaconData.
     */
    public static Map<String, String> buildJsonEntityForGCMLocationHit(Context context, String locationId, Location location)
            throws UnsupportedEncodingException, JSONException {
        return locationData(context, "location_hit", locationId, location);
    }

    public static Map<String, String> buildJsonEntityForGCMLocationExit(Context context, String locationId, Location location)
            throws UnsupportedEncodingException, JSONException {
        return locationData(context, "location_exit", locationId, location);
    }

    public static Map<String, String> buildJsonEntityForGCMBeaconHit(Context context, BeaconData beacon)
            throws UnsupportedEncodingException, JSONException {
        return beaconData(context, "beacon_hit", beacon);
    }

    public static Map<String, String> buildJsonEntityForGCMBeaconExit(Context context, BeaconData beacon)
            throws UnsupportedEncodingException, JSONException {
        return beaconData(context, "beacon_exit", beacon);
    }

    /**
     * Each call returns a new HashMap, so callers may add keys without affecting other maps.
     */
    private static Map<String, String> eventData(Context context, String event) {
        Map<String, String> data = new HashMap<>();
        data.put("event", event);
        // Reads the id that updateDevice stored, so its value depends on whether that reply has
        // arrived.
        data.put("device_id", SharedPrefUtils.getServerDeviceId(context));
        // Milliseconds since the Unix epoch, as decimal text.
        data.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return data;
    }

    /**
     * Example: location id "L1" at 53.5, -6.25 adds location_id "L1", latitude "53.5" and
     * longitude "-6.25".
     */
    private static Map<String, String> locationData(Context context, String event, String locationId, Location location) {
        Map<String, String> data = eventData(context, event);
        data.put("location_id", locationId);
        // String.valueOf gives the double's default text form, with no rounding.
        data.put("latitude", String.valueOf(location.getLatitude()));
        data.put("longitude", String.valueOf(location.getLongitude()));
        return data;
    }

    /**
     * Example: major 1 and minor 2 are stored as "1" and "2", next to the uuid text.
     */
    private static Map<String, String> beaconData(Context context, String event, BeaconData beacon) {
        Map<String, String> data = eventData(context, event);
        data.put("uuid", beacon.uuid);
        data.put("major", String.valueOf(beacon.major));
        data.put("minor", String.valueOf(beacon.minor));
        return data;
    }
}
