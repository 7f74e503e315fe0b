/*
 * Sends the SDK's HTTP requests from one shared asynchronous client. Every request goes through
 * post. Post adds the stored device id to the JSON body and sends it to the stored server URL plus
 * the request's path. Replies arrive at the handler given for each request. updateDevice stores
 * the device id that later requests send, so requests made before its reply carry whatever id was
 * stored before.
 */
package ie.nordavex.extremepush.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends every request of the SDK to the server named in the settings, as JSON that names the
 * device.
 */
public class ConnectionManager {

    private static final String TAG = ConnectionManager.class.getSimpleName();
    private static ConnectionManager instance;

    /**
     * One client serves every request, so they share its connection settings.
     */
    private final AsyncHttpClient mClient = new AsyncHttpClient();
    /**
     * Written from the device-update reply and by setRegistered.
     */
    private boolean mRegistered;

    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public void setRegistered(boolean registered) {
        mRegistered = registered;
    }

    /**
     * Changes the caller's body by adding device_id before sending it.
     */
    private void post(Context context, String path, JSONObject body, TextHttpResponseHandler handler) {
        try {
            // On Android, put with a null value removes the key, so with no stored id the body
            // carries no device_id.
            body.put("device_id", SharedPrefUtils.getServerDeviceId(context));
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
        // The server URL and path are joined as they stand. Each path here starts with "/", so the
        // URL must not end with one.
        mClient.post(context, SharedPrefUtils.getServerUrl(context) + path,
                new StringEntity(body.toString(), ContentType.APPLICATION_JSON), "application/json", handler);
    }

    /**
     * Arguments alternate key and value: json("a", 1, "b", 2) gives {"a":1,"b":2}. Each key must
     * be a String, and a null value leaves its key out.
     */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // A JSON error is logged and returns the pairs added before it.
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
        return json;
    }

    /**
     * Registers the device, or updates it, with its public key; keeps the id the server gives.
     */
    public void updateDevice(final Context context) {
        // The stored public key is sent, and post adds the device id that is currently stored.
        JSONObject body = json("public_key", SharedPrefUtils.getPushRsaPublic(context));
        post(context, "/device/update", body, new LogFailureResponseHandler(TAG, "Failed to update device: ") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // super logs the reply before it is parsed.
                super.onSuccess(statusCode, headers, responseString);
                try {
                    // getString throws when "device_id" is absent; the error is logged and the
                    // stored id and registered flag stay as they were.
                    String deviceId = new JSONObject(responseString).getString("device_id");
                    SharedPrefUtils.setServerDeviceId(context, deviceId);
                    // An empty id is stored but leaves the device marked as not registered.
                    setRegistered(!TextUtils.isEmpty(deviceId));
                } catch (JSONException e) {
                    LogEventsUtils.sendLogErrorMessage(TAG, e);
                }
            }
        });
    }

    /**
     * Reports a tap on a push or one of its buttons; a null handler only logs the reply.
     */
    public void hitAction(Context context, String pushId, String actionId, Integer action, Integer dismiss,
                          TextHttpResponseHandler handler) {
        // A default handler is needed because post requires one.
        if (handler == null) {
            handler = new LogFailureResponseHandler(TAG, "Failed to report action: ");
        }
        // action and dismiss are Integer, so a null leaves its key out of the body.
        post(context, "/push/action", json("push_id", pushId, "action_id", actionId, "action", action,
                "dismiss", dismiss), handler);
    }

    /**
     * The handler gets the same arguments as the request, which lets it send the report again
     * through sendPushReceived.
     */
    public void pushReceived(Context context, Intent intent, String actionId) {
        sendPushReceived(context, intent, actionId, new PushReceivedHandler(context, intent, actionId));
    }

    /** Sends the push-received report through the given handler, which retries it on failure. */
    void sendPushReceived(Context context, Intent intent, String actionId, PushReceivedHandler handler) {
        // push_id comes from the intent's "id" extra; with no extra, json leaves the key out.
        post(context, "/push/received", json("push_id", intent.getStringExtra("id"), "action_id", actionId), handler);
    }

    /**
     * Sends the coordinates of the given fix; location must not be null.
     */
    public void checkLocations(Context context, Location location) {
        // The handler is an UnauthorizedHandlerLocation wrapping a LocationsResponseHandler, and
        // it is also given the label "locationCheck" and the location.
        post(context, "/location/check", json("latitude", location.getLatitude(), "longitude", location.getLongitude()),
                new UnauthorizedHandlerLocation(context, new LocationsResponseHandler(context), "locationCheck", location));
    }

    public void hitLocation(Context context, String locationId, Location location) {
        sendLocation(context, "/location/hit", "locationHit", locationId, location);
    }

    public void exitLocation(Context context, String locationId, Location location) {
        sendLocation(context, "/location/exit", "locationExit", locationId, location);
    }

    /**
     * Shared by hitLocation and exitLocation; type labels the request in the wrapper and in the
     * failure log.
     */
    private void sendLocation(Context context, String path, String type, String locationId, Location location) {
        // This wrapper constructor takes the location before the location id, then the type.
        post(context, path, json("location_id", locationId, "latitude", location.getLatitude(),
                "longitude", location.getLongitude()), new UnauthorizedHandlerLocation(context,
                new LogFailureResponseHandler(TAG, "Failed to report " + type + ": "), location, locationId, type));
    }

    public void hitBeacon(Context context, BeaconData beacon) {
        sendBeacon(context, "/beacon/hit", "iBeaconHit", beacon);
    }

    public void exitBeacon(Context context, BeaconData beacon) {
        sendBeacon(context, "/beacon/exit", "iBeaconExit", beacon);
    }

    /**
     * Shared by hitBeacon and exitBeacon; the body carries the uuid with major and minor as
     * numbers.
     */
    private void sendBeacon(Context context, String path, String type, BeaconData beacon) {
        post(context, path, json("uuid", beacon.uuid, "major", beacon.major, "minor", beacon.minor),
                new UnauthorizedHandlerLocation(context,
                        new LogFailureResponseHandler(TAG, "Failed to report " + type + ": "), beacon, type));
    }

    /**
     * The three inbox requests send only the device_id that post adds.
     */
    public void getInboxBadge(Context context, WeakReference<Activity> activityHolder) {
        post(context, "/inbox/badge", new JSONObject(), new InboxBadgeResponseHandler(context, activityHolder));
    }

    public void getInboxList(Context context) {
        post(context, "/inbox/list", new JSONObject(), new InboxListResponseHandler(context));
    }

    public void getInbox(Context context) {
        post(context, "/inbox/html", new JSONObject(), new InboxResponseHandler(context));
    }

    /**
     * The user object is nested under "user"; the result reaches callbackHandler through the
     * response handler.
     */
    public void importUser(Context context, JSONObject user, XPCallbackHandler callbackHandler) {
        post(context, "/user/import", json("user", user), new ImportUserResponseHandler(callbackHandler));
    }

    public void updateUser(Context context, JSONObject user, XPCallbackHandler callbackHandler) {
        post(context, "/user/update", json("user", user), new UpdateUserResponseHandler(callbackHandler));
    }
}
