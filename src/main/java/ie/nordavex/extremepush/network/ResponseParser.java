/*
 * Reads fields from the server's JSON replies. Each method parses the whole reply text again. On
 * malformed JSON, the single-value readers return 0 or null, and parseLocations returns the
 * geofences built before the error.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;

import ie.nordavex.extremepush.api.model.InboxMessageListItem;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's JSON replies.
 */
public class ResponseParser {

    private static final String TAG = ResponseParser.class.getSimpleName();

    /**
     * @return the reply's "code", 0 when it has none or is not JSON
     */
    public static int parseCode(String response) {
        try {
            // Example: {"code":401} gives 401, and so does {"code":"401"}, because optInt converts
            // numeric text; an empty reply or non-JSON text gives 0.
            return TextUtils.isEmpty(response) ? 0 : new JSONObject(response).optInt("code", 0);
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Returns "" when the reply has no "badge" and null when it is not JSON, so callers must tell
     * these two apart.
     */
    public static String parseInboxBadge(String response) {
        try {
            // optString turns a number into text, so {"badge":3} gives "3".
            return new JSONObject(response).optString("badge");
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
            return null;
        }
    }

    /**
     * Like the badge reader: "" when there is no "html", and null when the reply is not JSON.
     */
    public static String parseInboxHtml(String response, Context context) {
        try {
            return new JSONObject(response).optString("html");
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
            return null;
        }
    }

    /**
     * A null result covers both a non-JSON reply and a missing "messages" array.
     */
    public static ArrayList<InboxMessageListItem> parseInboxMessageList(String response, WeakReference<Context> contextHolder) {
        try {
            JSONArray messages = new JSONObject(response).getJSONArray("messages");
            ArrayList<InboxMessageListItem> list = new ArrayList<>();
            for (int i = 0; i < messages.length(); i++) {
                // One bad entry fails the whole list, and null is returned rather than a partial
                // list.
                list.add(new InboxMessageListItem(messages.getJSONObject(i)));
            }
            return list;
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
            return null;
        }
    }

    /**
     * @return a geofence for each of the reply's "locations", entered and exited, that never expires
     */
    public static ArrayList<Geofence> parseLocations(String response, Context context) {
        // Created outside the try, so the result is never null, even when the reply fails to
        // parse.
        ArrayList<Geofence> geofences = new ArrayList<>();
        try {
            // A reply with no "locations" array throws here and yields an empty list.
            JSONArray locations = new JSONObject(response).getJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.getJSONObject(i);
                // Each entry needs id, latitude, longitude and radius; the radius is cast to
                // float. A bad entry stops parsing there and keeps the fences already built.
                geofences.add(new Geofence.Builder()
                        .setRequestId(location.getString("id"))
                        .setCircularRegion(location.getDouble("latitude"), location.getDouble("longitude"),
                                (float) location.getDouble("radius"))
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build());
            }
        } catch (JSONException e) {
            // Errors are only logged; the partial list below is still returned.
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
        return geofences;
    }
}
