package ie.nordavex.extremepush.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ie.nordavex.extremepush.NotificationOnClickActivity;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.network.ConnectionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and posts the notification of a push, carousel included.
 */
public class UrlUtils {

    private static final String TAG = UrlUtils.class.getSimpleName();
    private static final String EXTRAS_PUSH_MESSAGE = "ie.nordavex.extremepush.GCMIntenService.extras_push_message";
    private static final String EXTRAS_PUSH_CLICKED = "ie.nordavex.extremepush.GCMIntenService.extras_push_clicked";

    /** Message id to the carousel item it shows. */
    public static Map<String, Integer> currentIndexes = new HashMap<>();

    /**
     * Wraps the message's carousel index into its items and shows the current item: its deeplink
     * and its image as the picture.
     */
    public static Message setCarouselDeeplink(Message message) {
        try {
            JSONArray items = new JSONArray(message.data.get("carousel"));
            Integer current = currentIndexes.get(message.id);
            // The carousel must hold at least one item, since floorMod by zero throws
            // ArithmeticException, which the catch does not take. With 3 items, -1 wraps to 2 and
            // 3 wraps to 0.
            int index = Math.floorMod(current == null ? 0 : current, items.length());
            // The wrapped index is stored so the next arrow tap steps on from it.
            currentIndexes.put(message.id, index);
            JSONObject item = items.getJSONObject(index);
            // A missing deeplink becomes the text "null", not a null reference, while a missing
            // image becomes null.
            message.deeplink = item.optString("deeplink", "null");
            message.picture = item.optString("image", null);
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
        return message;
    }

    /**
     * Posts the push's notification; with an icon, picture or wear background it is posted again
     * once the images are fetched. The intent that carried a new push is reported as received.
     */
    public static void generateNotification(Context context, Message message, Intent intent, boolean carouselNav) {
        boolean carousel = message.data.containsKey("carousel");
        if (carousel) {
            message = setCarouselDeeplink(message);
        }
        // A non-numeric priority throws NumberFormatException. When there is no priority, 0 is the
        // default level.
        int priority = message.data.containsKey("priority") ? Integer.parseInt(message.data.get("priority")) : 0;
        // Carousel navigation reposts under the same id, and alerting only once keeps each arrow
        // tap silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtils.DEFAULT_CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(NotificationUtils.attemptToGetAppName(context))
                .setContentText(message.text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.text))
                .setPriority(priority)
                .setOnlyAlertOnce(carouselNav)
                .setAutoCancel(true)
                .setContentIntent(tapIntent(context, message, null, null));
        String sound = message.data.get("sound");
        // A push without a sound passes "" rather than null to the channel choice.
        NotificationUtils.addChannelToNotification(context, builder, sound == null ? "" : sound, priority);
        for (MessageAction action : message.actions) {
            builder.addAction(0, action.title, tapIntent(context, message, EXTRAS_PUSH_CLICKED, action.id));
        }
        if (carousel) {
            builder.addAction(0, "<", tapIntent(context, message, "carouselButton", "leftButton"));
            builder.addAction(0, ">", tapIntent(context, message, "carouselButton", "rightButton"));
        }
        // The notification is shown at once without images, and the image job posts it again once
        // they are fetched.
        postNotification(builder, message, context, intent, carouselNav);
        if (!TextUtils.isEmpty(message.icon) || !TextUtils.isEmpty(message.picture)
                || !TextUtils.isEmpty(message.data.get("wearBackground"))) {
            ImageHandlerJob.handleNotificationImage(new ImageHandlerJob(builder, message, intent, carouselNav), context);
        }
        // A navigation repost is not a new push, so it is not reported as received a second time.
        if (intent != null && !carouselNav) {
            ConnectionManager.getInstance().pushReceived(context, intent, null);
        }
    }

    public static void postNotification(NotificationCompat.Builder builder, Message message, Context context,
                                        Intent intent, boolean carouselNav) {
        // message.id must parse as an int. It is also the notification id, so a second post with
        // the same id replaces the first.
        NotificationManagerCompat.from(context).notify(Integer.parseInt(message.id), builder.build());
    }

    /** A tap that opens NotificationOnClickActivity with the message and, if named, one extra. */
    private static PendingIntent tapIntent(Context context, Message message, String extraName, String extraValue) {
        Intent tap = new Intent(context, NotificationOnClickActivity.class);
        tap.putExtra(EXTRAS_PUSH_MESSAGE, message);
        if (extraName != null) {
            tap.putExtra(extraName, extraValue);
        }
        // Pending intents that differ only in extras are one and the same, so each tap gets its action.
        tap.setAction(message.id + "/" + extraName + "/" + extraValue);
        tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the message id, and FLAG_UPDATE_CURRENT puts the latest extras on a
        // matching pending intent.
        return PendingIntent.getActivity(context, Integer.parseInt(message.id), tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
