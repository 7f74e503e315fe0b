/*
 * Turns a tap on a push notification into the next step. A carousel arrow tap re-renders the
 * notification with a shifted image index. A tap on the notification body builds an Intent for an
 * in-app activity. A tap on an action button runs that action's URL, deeplink, custom Intent or
 * foreground activity, and reports it through ConnectionManager.hitAction. handleNotificationClick
 * is the entry point: it reads the Message parcel from the incoming Intent and returns an Intent
 * only on the activity paths, otherwise null. Each such Intent is also stored in intentToSave and
 * passed to SharedPrefUtils.setNewIntent, while the carousel helpers share per-message index state
 * in UrlUtils.currentIndexes.
 */
package ie.nordavex.extremepush;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOnClickHandler {
    /**
     * Log tag passed to every LogEventsUtils call in this class.
     */
    private static String TAG = NotificationOnClickHandler.class.getSimpleName();
    /**
     * Last Intent built on an activity path; it is overwritten on each such click.
     */
    Intent intentToSave;

    public NotificationOnClickHandler() {
    }

    public void startActivity(){

    }

    /**
     * Returns the Intent the caller should start, or null when the Message extra is missing, when
     * a carousel button was pressed, or when an action button was handled here. This method starts
     * activities itself only for URL actions and custom-Intent actions; the returned Intent is
     * left to the caller.
     */
    public Intent handleNotificationClick(Context context, Intent intent) {
        Message pm = intent.getExtras().getParcelable("ie.nordavex.extremepush.GCMIntenService.extras_push_message");
        if (pm == null){
            return null;
        }
        // The carouselButton extra marks taps on carousel arrows; any value other than
        // "leftButton" (ignoring case) counts as right.
        if (intent.hasExtra("carouselButton")) {
            if (intent.getStringExtra("carouselButton").equalsIgnoreCase("leftButton")) {
                carouselLeft(context, pm);
            }
            else{
                carouselRight(context,pm);
            }
        }
        else {
            // Without a clicked extra the id falls back to pm.id, so an id equal to pm.id
            // (ignoring case) is a body tap and anything else is matched against pm.actions.
            String clickedActionId;
            if (intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked")) {
                clickedActionId = intent.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked");
            } else {
                clickedActionId = pm.id;
            }
            if (clickedActionId.equalsIgnoreCase(pm.id)) {
                String packageName = context.getApplicationContext().getPackageName();
                String activity;

                String defaultActivity = SharedPrefUtils.getMainActivityName(context);
                // The notifyintent value is used only if it names a loadable class; a missing,
                // empty or unloadable name falls back to the stored main activity. For example, a
                // name not on the classpath logs a message and yields defaultActivity.
                if (pm.data.containsKey("notifyintent")) {
                    // activity for intent from notification
                    activity = pm.data.get("notifyintent");
                    if (!TextUtils.isEmpty(activity)) {
                        try {
                            // Class.forName is used only as a presence check; the loaded class is
                            // discarded.
                            Class.forName(activity);
                        } catch (ClassNotFoundException e) {
                            LogEventsUtils.sendLogTextMessage(TAG, "Activity class not found: " + activity);
                            activity = defaultActivity;
                        }
                    } else {
                        activity = defaultActivity;
                    }
                } else {
                    activity = defaultActivity;
                }

                // If both notifyintent and the default name are empty, no Intent is built and
                // control falls through to return null.
                if (!TextUtils.isEmpty(activity)) {
                    try {
                        // если задан белый список и классов нет в списке, то заменяем вызов activity на основной класс
                        final Set<String> whitelist = SharedPrefUtils.getNotificationWhitelist(context);
                        final String defaultNotificationActivity = SharedPrefUtils.getNotificationDefaultActivity(context);
                        // Replacement needs a non-empty whitelist and a non-empty default. For
                        // example, whitelist {A}, activity B and default C yield C, while an empty
                        // default leaves B.
                        if (whitelist != null && whitelist.size() > 0 && !whitelist.contains(activity) && !TextUtils.isEmpty(defaultNotificationActivity)) {
                            activity = defaultNotificationActivity;
                        }
                    } catch (Exception e) {
                        LogEventsUtils.sendLogErrorMessage(TAG, e);
                    }
                    intentToSave = new Intent();
                    intentToSave.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", pm);
                    intentToSave.putExtra("ie.nordavex.extremepush.extras_from_notification", true);
                    // The activity string is used as the class name inside the app's own package.
                    intentToSave.setClassName(packageName, activity);
                    // SINGLE_TOP lets an instance already on top receive this Intent through
                    // onNewIntent instead of a new instance being created.
                    intentToSave.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The action string embeds the message id, so Intents for different messages
                    // differ under Intent.filterEquals.
                    intentToSave.setAction("open activity" + pm.id);
                    SharedPrefUtils.setNewIntent(intentToSave);
                    return intentToSave;
                }
            } // if they click on the action button
            else {
                // Every action whose id matches clickedActionId (ignoring case) is processed; the
                // loop does not stop at the first match.
                if (pm.actions != null) {
                    ArrayList<MessageAction> actionList = pm.actions;
                    for (int index = 0; index < actionList.size(); index++) {
                        if (actionList.get(index).id.equalsIgnoreCase(clickedActionId)) {
                            Integer dismiss;
                            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                            // Cancels the notification using pm.id parsed as an int, before the
                            // action itself runs.
                            notificationManagerCompat.cancel(Integer.valueOf(pm.id));
                            // dismiss is 1 only for a dismiss value of "1", otherwise null. action
                            // starts null and becomes 1 once any URL, deeplink or foreground path
                            // runs.
                            dismiss = actionList.get(index).dismiss.equals("1") ? 1 : null;

                            Integer action = null;
                            Intent pushIntent = null;
                            // The string "null" marks an absent URL. In foreground mode a URL is
                            // not opened here; it is carried to the activity through pm.url
                            // further down.
                            if (!actionList.get(index).url.equals("null") && !actionList.get(index).mode.equals("foreground")) {
                                LogEventsUtils.sendLogTextMessage(TAG, "type = url");
                                dismiss = null;
                                action = 1;
                                String link = actionList.get(index).url;
                                // The link is decoded twice, so a double-encoded "a%2520b" becomes
                                // "a%20b" and then "a b". This Intent is started only after
                                // hitAction has reported the click.
                                pushIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(URLDecoder.decode(link))));
                                // NEW_TASK is required because startActivity is called on a
                                // Context that need not be an Activity.
                                pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            // A deeplink takes precedence over a custom Intent, so only one of the
                            // two runs; either can still combine with a URL or with foreground
                            // mode.
                            if (!actionList.get(index).deeplink.equals("null")) {

                                LogEventsUtils.sendLogTextMessage(TAG, "type = deeplink");

                                action = 1;
                                dismiss = null;
                                // Depends on the static PushConnector.mPushConnector having been
                                // set before any click is handled.
                                PushConnector.mPushConnector.handleDeeplink(actionList.get(index).deeplink);
                            } else if (actionList.get(index).intent != null) {
                                try {
                                    JSONObject intentJson = actionList.get(index).intent;
                                    // The intent JSON must carry an action; data, extraLong,
                                    // extraString and type are optional. Each extras array holds
                                    // objects whose keys all become extras, so
                                    // [{"count":3},{"id":7}] adds long extras count=3 and id=7.
                                    Intent actionIntent = new Intent(intentJson.getString("action"));
                                    if (intentJson.has("data")) {
                                        actionIntent.setData(Uri.parse(intentJson.getString("data")));
                                    }
                                    if (intentJson.has("extraLong")) {
                                        JSONArray extras = intentJson.getJSONArray("extraLong");
                                        for (int i = 0; i < extras.length(); i++) {
                                            Iterator<String> keys = ((JSONObject) extras.get(i)).keys();
                                            while (keys.hasNext()) {
                                                String key = keys.next();
                                                long value = ((JSONObject) extras.get(i)).getLong(key);
                                                actionIntent.putExtra(key, value);
                                            }
                                        }
                                    }
                                    if (intentJson.has("extraString")) {
                                        JSONArray extras = intentJson.getJSONArray("extraString");
                                        for (int i = 0; i < extras.length(); i++) {
                                            Iterator<String> keys = ((JSONObject) extras.get(i)).keys();
                                            while (keys.hasNext()) {
                                                String key = keys.next();
                                                String value = ((JSONObject) extras.get(i)).getString(key);
                                                actionIntent.putExtra(key, value);
                                            }
                                        }
                                    }
                                    if (intentJson.has("type")) {
                                        actionIntent.setType(intentJson.getString("type"));
                                    }
                                    actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // A SEND action is wrapped in a chooser titled "Share Url",
                                    // and the chooser Intent needs its own NEW_TASK flag.
                                    if (intentJson.getString("action").equals(Intent.ACTION_SEND)) {
                                        Intent shareIntent = Intent.createChooser(actionIntent, "Share Url");
                                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(shareIntent);
                                    } else {
                                        context.startActivity(actionIntent);
                                    }
                                } catch (JSONException je) {
                                    LogEventsUtils.sendLogErrorMessage(TAG, je.getMessage());
                                }
                            }

                            // Foreground mode opens an app activity instead of reporting the click
                            // here. The decoded action URL and deeplink are copied onto the
                            // message before it is put into the Intent.
                            if (actionList.get(index).mode.equals("foreground")) {
                                String packageName = context.getApplicationContext().getPackageName();
                                String activity;

                                String defaultActivity = SharedPrefUtils.getMainActivityName(context);
                                // pm.url is overwritten only when the decoded URL is not the
                                // "null" marker, whereas pm.deeplink is always overwritten, "null"
                                // included.
                                if (!URLDecoder.decode(URLDecoder.decode(actionList.get(index).url)).equals("null")) {
                                    pm.url = URLDecoder.decode(URLDecoder.decode(actionList.get(index).url));
                                }
                                pm.deeplink = actionList.get(index).deeplink;
                                if (pm.data.containsKey("notifyintent")) {
                                    // activity for intent from notification
                                    activity = pm.data.get("notifyintent");
                                    if (!TextUtils.isEmpty(activity)) {
                                        try {
                                            Class.forName(activity);
                                        } catch (ClassNotFoundException e) {
                                            LogEventsUtils.sendLogTextMessage(TAG, "Activity class not found: " + activity);
                                            activity = defaultActivity;
                                        }
                                    } else {
                                        activity = defaultActivity;
                                    }
                                } else {
                                    activity = defaultActivity;
                                }

                                // Unlike the body-tap path, no whitelist check applies here, and
                                // the clicked action id is added as an extra. Returning at this
                                // point skips hitAction.
                                if (!TextUtils.isEmpty(activity)) {
                                    intentToSave = new Intent();
                                    intentToSave.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", clickedActionId);
                                    intentToSave.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", pm);
                                    intentToSave.putExtra("ie.nordavex.extremepush.extras_from_notification", true);
                                    intentToSave.setClassName(packageName, activity);
                                    intentToSave.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intentToSave.setAction("open activity" + pm.id);
                                    SharedPrefUtils.setNewIntent(intentToSave);
                                    return intentToSave;
                                }
                                // Reached only when no activity name could be resolved; the click
                                // is then reported as an action.
                                action = 1;
                                dismiss = null;
                            }
                            // dismiss stays 1 only when the action's dismiss is "1" and no URL,
                            // deeplink or foreground path ran; it is then reported with a null
                            // action id.
                            if (dismiss != null && dismiss == 1) {
                                clickedActionId = null;
                            }
                            // Reports the message id, action id, action flag and dismiss flag. For
                            // example, a plain dismiss button yields (id, null, null, 1) and a URL
                            // button yields (id, actionId, 1, null).
                            ConnectionManager.getInstance().hitAction(context, pm.id, clickedActionId, action, dismiss, null);
                            // The URL view opens only after the click has been reported.
                            if (pushIntent != null) {
                                context.startActivity(pushIntent);
                            }
                        }
                    }
                }
            }
        }
        // Carousel taps, handled action buttons and body taps with no resolvable activity all end
        // here.
        return null;
    }


    /**
     * Moves this message's carousel index back by one. A missing entry starts at 0, so the first
     * left tap stores -1, and the stored index is not bounded here. The notification is then
     * regenerated from the updated message.
     */
    public static void carouselLeft(Context c, Message pm) {
        if (UrlUtils.currentIndexes.get(pm.id) == null) {
            UrlUtils.currentIndexes.put(pm.id, 0);
        }
        UrlUtils.currentIndexes.put(pm.id, UrlUtils.currentIndexes.get(pm.id)-1);
        pm = UrlUtils.setCarouselDeeplink(pm);
        UrlUtils.generateNotification(c.getApplicationContext(), pm, null, true);
    }

    /**
     * Same as carouselLeft but steps forward; from no entry, two right taps store 1 and then 2.
     */
    public static void carouselRight(Context c, Message pm) {
        if (UrlUtils.currentIndexes.get(pm.id) == null) {
            UrlUtils.currentIndexes.put(pm.id,0);
        }
        UrlUtils.currentIndexes.put(pm.id,UrlUtils.currentIndexes.get(pm.id)+1);
        pm = UrlUtils.setCarouselDeeplink(pm);
        UrlUtils.generateNotification(c.getApplicationContext(), pm, null, true);

    }
}
