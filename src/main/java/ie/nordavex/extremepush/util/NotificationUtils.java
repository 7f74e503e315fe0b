/*
 * Creates and selects Android O notification channels. createNotificationChannel(Context)
 * registers a normal-importance and a high-importance channel, with ids and names that depend on
 * the stored badge setting. The sound overload registers a pair of channels named after a raw
 * sound resource and records it in a JSON map in shared preferences so the pair is not created
 * again. addChannelToNotification gives a builder the caller's channel when it exists, and
 * otherwise falls back by badge setting and priority.
 */
package ie.nordavex.extremepush.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtils {

    /**
     * These are two pairs of ids: the default and priority channels when badges are on, and the
     * "nd" channels when they are off. addChannelToNotification relies on these same ids.
     */
    public static final String DEFAULT_CHANNEL_ID = "xp_default_channel";
    public static final String NO_DOTS_CHANNEL_ID = "xp_nd_channel";
    public static final String NO_DOTS_PRIORITY_CHANNEL_ID = "xp_nd_priority_channel";
    private static final String PRIORITY_CHANNEL_ID = "xp_priority_channel";
    private static final String TAG = NotificationUtils.class.getSimpleName();

    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context) {

        // A null context makes this a no-op.
        if (context != null) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String mChannelId;
            String priorityChannelId;

            if (SharedPrefUtils.getNotificationBadgeEnabled(context)) {
                mChannelId = DEFAULT_CHANNEL_ID;
                priorityChannelId = PRIORITY_CHANNEL_ID;
            } else {
                mChannelId = NO_DOTS_CHANNEL_ID;
                priorityChannelId = NO_DOTS_PRIORITY_CHANNEL_ID;
            }

            // The user-visible name of the channel.
            CharSequence name = SharedPrefUtils.getNotificationChannelName(context);
            // An empty stored name falls back to the app label. For example, with badges off and
            // label "Shop", this creates "xp_nd_channel" named "Shop_nd" and
            // "xp_nd_priority_channel" named "priority_Shop_nd".
            if (name.equals("")) {
                name = attemptToGetAppName(context);
            }
            // The priority name is derived before the "_nd" suffix is added, so each name gets the
            // suffix exactly once.
            CharSequence priorityName = "priority_" + name;
            if (!SharedPrefUtils.getNotificationBadgeEnabled(context)) {
                name = name + "_nd";
                priorityName = priorityName + "_nd";
            }

            String description;
            String priorityDescription;
            if (SharedPrefUtils.getNotificationBadgeEnabled(context)) {
                description = "The default notification channel used by this app";
                priorityDescription = "The priority notification channel used by this app";
            } else {
                description = "The default notification channel used by this app, no dots";
                priorityDescription = "The priority notification channel used by this app, no dots";
            }
            // DEFAULT importance gives sound without a heads-up. HIGH allows heads-up display,
            // which is why priority messages are routed to the second channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            int priorityImportance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(mChannelId, name, importance);
            NotificationChannel priorityChannel = new NotificationChannel(priorityChannelId, priorityName, priorityImportance);

            // Configure the notification channel.
            mChannel.setDescription(description);
            priorityChannel.setDescription(priorityDescription);

            mChannel.enableLights(true);
            priorityChannel.enableLights(true);

            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);
            priorityChannel.setLightColor(Color.RED);

            mChannel.enableVibration(true);
            priorityChannel.enableVibration(true);

            // The platform reads this array as alternating off and on durations in milliseconds:
            // start at once, vibrate 250, pause 250, vibrate 250.
            mChannel.setVibrationPattern(new long[]{0, 250, 250, 250});
            priorityChannel.setVibrationPattern(new long[]{0, 250, 250, 250});

            // With badges on, the channel keeps the platform's default badge behaviour.
            if (!SharedPrefUtils.getNotificationBadgeEnabled(context)) {
                mChannel.setShowBadge(false);
                priorityChannel.setShowBadge(false);
            }

            // If a channel with the same id already exists, the platform keeps most of its stored
            // settings and updates only details such as the name and description. Changes to
            // lights or vibration here therefore do not reach channels that are already
            // registered.
            notificationManager.createNotificationChannel(mChannel);
            notificationManager.createNotificationChannel(priorityChannel);

        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createOwnNotificationChannel(Context context, NotificationChannel mChannel) {

        if (context != null) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(mChannel);

        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context, String name, String sound) {

        if (context != null) {

            JSONObject soundChannels = null;
            try {
                // A null preference means no sound channels have been recorded yet.
                if (null != SharedPrefUtils.getNotificationSoundChannels(context)) {
                    soundChannels = new JSONObject(SharedPrefUtils.getNotificationSoundChannels(context));
                }
                if (null != soundChannels) {
                    // A recorded sound returns early without touching the system, even if the user
                    // has since deleted those channels.
                    if (soundChannels.has(sound)) {
                        LogEventsUtils.sendLogTextMessage(TAG, "Notification Channel already exists");
                        return;
                    }
                } else {
                    soundChannels = new JSONObject();
                }

                // The new entry exists only in memory until it is saved at the end. An early
                // return before that point leaves preferences unchanged.
                soundChannels.put(sound, name);

            } catch (JSONException e) {
                // Unreadable stored JSON stops channel creation completely.
                LogEventsUtils.sendLogTextMessage(TAG, "Notification Channel not created due to JSON Exception");
                return;
            }

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The user-visible name of the channel.
            CharSequence channelName = name;
            CharSequence priorityName = name + "priority";
            String description = "Notification channel with sound " + sound;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            int priorityImportance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(sound, channelName, importance);
            NotificationChannel priorityChannel = new NotificationChannel(sound + "priority", priorityName, priorityImportance);

            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.enableLights(true);

            priorityChannel.setDescription(description);
            priorityChannel.enableLights(true);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // The URI names a raw resource, so sound must match a file name in res/raw without its
            // extension.
            mChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound), audioAttributes);

            priorityChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound), audioAttributes);

            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);

            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{0, 250, 250, 250});

            notificationManager.createNotificationChannel(mChannel);

            priorityChannel.setLightColor(Color.RED);

            priorityChannel.enableVibration(true);
            priorityChannel.setVibrationPattern(new long[]{0, 250, 250, 250});

            notificationManager.createNotificationChannel(priorityChannel);

            // The map is saved only after both channels are registered.
            SharedPrefUtils.setNotificationSoundChannels(soundChannels.toString(), context);
        }
    }

    /**
     * A labelRes of 0 means the label is a literal string rather than a resource. Any exception,
     * for example a null nonLocalizedLabel, yields "default_channel".
     */
    public static String attemptToGetAppName(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        } catch (Exception e) {
            return "default_channel";
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean getXPNotificationChannel(Context context, String id) {
        if (context != null) {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return (mNotificationManager.getNotificationChannel(id) != null);
        }
        return false;
    }

    /**
     * A priority of 1 or more selects the high-importance channel. For example, if channelToUse
     * "chime" does not exist, badges are off and priority is 2, the builder gets
     * "xp_nd_priority_channel". The same builder is returned so calls can be chained.
     */
    public static NotificationCompat.Builder addChannelToNotification(Context context, NotificationCompat.Builder mBuilder, String channelToUse, int priority) {

        if (getXPNotificationChannel(context, channelToUse)) {
            mBuilder.setChannelId(channelToUse);
        } else if (SharedPrefUtils.getNotificationBadgeEnabled(context) && priority >= 1) {
            mBuilder.setChannelId(PRIORITY_CHANNEL_ID);
        } else if (SharedPrefUtils.getNotificationBadgeEnabled(context)) {
            mBuilder.setChannelId(DEFAULT_CHANNEL_ID);
        } else if (priority >= 1) {
            mBuilder.setChannelId(NO_DOTS_PRIORITY_CHANNEL_ID);
        } else {
            mBuilder.setChannelId(NO_DOTS_CHANNEL_ID);
        }

        return mBuilder;
    }
}
