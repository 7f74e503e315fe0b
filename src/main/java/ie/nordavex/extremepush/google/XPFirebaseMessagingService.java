/*
 * Turns each incoming FCM data message into a Message and hands it to the notification builder.
 * Named fields are copied from the data map, the full map is kept as well, and the "actions" value
 * is parsed as a JSON array of buttons.
 */
package ie.nordavex.extremepush.google;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives the pushes from FCM and shows each as a notification.
 */
public class XPFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "XPFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is read; any notification payload is not used.
        Map<String, String> data = remoteMessage.getData();
        Message message = new Message();
        // Each of these is null when the push lacks that key.
        message.id = data.get("id");
        message.text = data.get("text");
        message.url = data.get("url");
        message.deeplink = data.get("deeplink");
        message.icon = data.get("icon");
        message.picture = data.get("picture");
        // The map keeps every key, including the raw "actions" text that is also parsed below.
        message.data.putAll(data);
        try {
            // Buttons are added one at a time, so malformed JSON stops at the bad entry and keeps
            // the buttons already parsed.
            if (data.containsKey("actions")) {
                JSONArray actions = new JSONArray(data.get("actions"));
                for (int i = 0; i < actions.length(); i++) {
                    message.actions.add(new MessageAction(actions.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            // A JSON error is only logged; the notification below is still shown, with whatever
            // buttons were parsed.
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
        // The raw intent from RemoteMessage.toIntent is passed along with the parsed message.
        UrlUtils.generateNotification(getApplicationContext(), message, remoteMessage.toIntent(), false);
    }
}
