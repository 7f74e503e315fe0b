/*
 * Reads and writes the SDK's settings in one private SharedPreferences file, and each getter falls
 * back to a fixed default when its key is absent. Public key constants let callers outside the
 * class address entries directly. The private ones are touched only through the accessors here.
 * Every write goes through apply(). The last tapped intent is the one value kept only in a static
 * field, so it is lost with the process.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.Collections;
import java.util.Set;

/**
 * Every setting of the SDK, in one SharedPreferences file. The keys that only the app sets are
 * listed in the README.
 */
public class SharedPrefUtils {

    /**
     * File name passed to getSharedPreferences. The tests open the file by this constant too, so
     * renaming it leaves every stored setting behind in the old file.
     */
    public static final String PREFERENCES = "ie.nordavex.extremepush.preferences";

    /**
     * None of the public keys has a setter in this class; their values are written from outside,
     * as the tests do through AppSetup.settings, and read by the getters below.
     */
    public static final String SERVER_URL = "server_url";
    public static final String SENDER_ID = "sender_id";
    public static final String GEO_ENABLED = "geo_enabled";
    public static final String BEACONS_ENABLED = "beacons_enabled";
    public static final String LOCATION_DISTANCE = "location_distance";
    public static final String NOTIFICATION_BADGE_ENABLED = "notification_badge_enabled";
    public static final String NOTIFICATION_CHANNEL_NAME = "notification_channel_name";
    public static final String NOTIFICATION_WHITELIST = "notification_whitelist";
    public static final String NOTIFICATION_DEFAULT_ACTIVITY = "notification_default_activity";
    public static final String FALLBACK_LOCATIONS = "fallback_locations";

    /**
     * Each private key is written by a setter here; last latitude, last longitude and the RSA
     * private key have no getter and are read, as in the tests, straight from the file.
     */
    private static final String SERVER_DEVICE_ID = "server_device_id";
    private static final String MAIN_ACTIVITY_NAME = "main_activity_name";
    private static final String OLD_LOCATIONS = "old_locations";
    private static final String LAST_LATITUDE = "last_latitude";
    private static final String LAST_LONGITUDE = "last_longitude";
    private static final String INBOX_BADGE = "inbox_badge";
    private static final String NOTIFICATION_SOUND_CHANNELS = "notification_sound_channels";
    private static final String PUSH_RSA_PRIVATE = "push_rsa_private";
    private static final String PUSH_RSA_PUBLIC = "push_rsa_public";

    /**
     * Null until setNewIntent is first called, and null again after the process restarts, since it
     * is never written to the file.
     */
    private static Intent newIntent;

    /**
     * Every accessor opens the file through here, so all reads and writes share one file name and
     * MODE_PRIVATE.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a read
     * straight after sees the new value.
     */
    private static void put(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getServerUrl(Context context) {
        return preferences(context).getString(SERVER_URL, "");
    }

    public static String getSenderId(Context context) {
        return preferences(context).getString(SENDER_ID, "");
    }

    /**
     * Empty, not null, when no id is held. The tests wait for it to become empty after the server
     * rejects the device, and check it with isEmpty.
     */
    public static String getServerDeviceId(Context context) {
        return preferences(context).getString(SERVER_DEVICE_ID, "");
    }

    public static void setServerDeviceId(Context context, String serverDeviceId) {
        put(context, SERVER_DEVICE_ID, serverDeviceId);
    }

    public static String getMainActivityName(Context context) {
        return preferences(context).getString(MAIN_ACTIVITY_NAME, "");
    }

    public static void setMainActivityName(String mainActivityName, Context context) {
        put(context, MAIN_ACTIVITY_NAME, mainActivityName);
    }

    public static Set<String> getNotificationWhitelist(Context context) {
        // With the key absent, a shared immutable empty set is returned. The SharedPreferences
        // contract forbids changing any set that getStringSet returns.
        return preferences(context).getStringSet(NOTIFICATION_WHITELIST, Collections.<String>emptySet());
    }

    public static String getNotificationDefaultActivity(Context context) {
        return preferences(context).getString(NOTIFICATION_DEFAULT_ACTIVITY, "");
    }

    public static boolean getGeoEnabled(Context context) {
        // Off unless the flag was written. The tests switch it on by writing GEO_ENABLED before
        // starting the SDK.
        return preferences(context).getBoolean(GEO_ENABLED, false);
    }

    public static boolean getBeaconsEnabled(Context context) {
        return preferences(context).getBoolean(BEACONS_ENABLED, false);
    }

    public static String getOldLocations(Context context) {
        return preferences(context).getString(OLD_LOCATIONS, "");
    }

    public static void setOldLocations(String locations, Context context) {
        put(context, OLD_LOCATIONS, locations);
    }

    public static String getFallbackLocations(Context context) {
        return preferences(context).getString(FALLBACK_LOCATIONS, "");
    }

    /** Radius of the locations-check fence, in metres. */
    public static float getLocationDistance(Context context) {
        // Read with getFloat, so the entry must have been stored as a float; the tests write 250
        // with putFloat, and 500 applies when nothing was written.
        return preferences(context).getFloat(LOCATION_DISTANCE, 500f);
    }

    /**
     * Stored as decimal strings via String.valueOf rather than as floats, so double precision is
     * kept: latitude 51.85 is stored as "51.85".
     */
    public static void setLastLocation(Location location, Context context) {
        preferences(context).edit()
                .putString(LAST_LATITUDE, String.valueOf(location.getLatitude()))
                .putString(LAST_LONGITUDE, String.valueOf(location.getLongitude()))
                .apply();
    }

    public static int getInboxBadge(Context context) {
        return preferences(context).getInt(INBOX_BADGE, 0);
    }

    public static void setInboxBadge(String inboxBadge, Context context) {
        // Parses the server's text into an int, so "2" stores 2. A null or non-numeric string
        // throws NumberFormatException before anything is written.
        preferences(context).edit().putInt(INBOX_BADGE, Integer.parseInt(inboxBadge)).apply();
    }

    public static boolean getNotificationBadgeEnabled(Context context) {
        // The one boolean here whose default is on.
        return preferences(context).getBoolean(NOTIFICATION_BADGE_ENABLED, true);
    }

    public static String getNotificationChannelName(Context context) {
        return preferences(context).getString(NOTIFICATION_CHANNEL_NAME, "");
    }

    /** Sound channels made so far, as a JSON object from sound to channel name; null when none. */
    public static String getNotificationSoundChannels(Context context) {
        return preferences(context).getString(NOTIFICATION_SOUND_CHANNELS, null);
    }

    public static void setNotificationSoundChannels(String soundChannels, Context context) {
        put(context, NOTIFICATION_SOUND_CHANNELS, soundChannels);
    }

    public static void setPushRSAPrivate(String privateKey, Context context) {
        put(context, PUSH_RSA_PRIVATE, privateKey);
    }

    public static String getPushRsaPublic(Context context) {
        return preferences(context).getString(PUSH_RSA_PUBLIC, "");
    }

    public static void setPushRsaPublic(String publicKey, Context context) {
        put(context, PUSH_RSA_PUBLIC, publicKey);
    }

    /** The intent that the last notification tap opened, kept in memory for the app. */
    public static Intent getNewIntent() {
        return newIntent;
    }

    public static void setNewIntent(Intent intent) {
        newIntent = intent;
    }
}
