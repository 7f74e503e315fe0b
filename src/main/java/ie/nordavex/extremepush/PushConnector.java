/*
 * Starts the SDK and gives the rest of it a way to reach the app. The start method runs its steps
 * in a fixed order: it stores the application context, records the launcher activity, creates the
 * notification channel where the platform has channels, asks the server to register the device,
 * and starts location monitoring. The stored context is shared through a static weak reference
 * that other classes read. The instance methods open deeplinks, post inbox results on the event
 * bus and generate the push credentials, all through that stored context.
 */
package ie.nordavex.extremepush;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import ie.nordavex.extremepush.api.model.InboxMessageList;
import ie.nordavex.extremepush.api.model.InboxMessageListItem;
import ie.nordavex.extremepush.location.LocationsCheckGeofence;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.network.security.SecurePushCredentials;
import ie.nordavex.extremepush.util.BusProvider;
import ie.nordavex.extremepush.util.NotificationUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The SDK's start: the app starts it once with its context, after writing its settings.
 */
public class PushConnector {

    /**
     * Replaced by each call to start, so it holds the connector of the latest start.
     */
    public static PushConnector mPushConnector;
    /**
     * Begins as an empty reference, so get() returns null until start has run; readers such as
     * CoarseLocationProvider check for that null.
     */
    public static WeakReference<Context> appContextHolder = new WeakReference<Context>(null);

    /**
     * Private, so start is the only way to create a connector, and every start overwrites the
     * shared context reference.
     */
    private PushConnector(Context context) {
        appContextHolder = new WeakReference<Context>(context);
    }

    public static PushConnector start(Context context) {
        // Only the application context is stored, never the activity or service that called start.
        Context appContext = context.getApplicationContext();
        mPushConnector = new PushConnector(appContext);
        // The launch intent is null when the package has no launcher activity; in that case no
        // main activity name is saved.
        Intent launcher = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        if (launcher != null) {
            SharedPrefUtils.setMainActivityName(launcher.getComponent().getClassName(), appContext);
        }
        // Notification channels exist only from Android O (API 26), so older devices skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createNotificationChannel(appContext);
        }
        // The device update is asynchronous, so start returns before the server has replied or
        // assigned a device id.
        ConnectionManager.getInstance().updateDevice(appContext);
        LocationsCheckGeofence.getInstance().start(appContext);
        return mPushConnector;
    }

    /**
     * Opens the deeplink with an ACTION_VIEW intent for whichever installed app handles its URI.
     */
    public void handleDeeplink(String deeplink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
        // NEW_TASK is needed because the intent is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContextHolder.get().startActivity(intent);
    }

    /**
     * Subscribers receive the list wrapped in an InboxMessageList event.
     */
    public void returnInboxList(ArrayList<InboxMessageListItem> inboxList) {
        BusProvider.getBus().post(new InboxMessageList(inboxList));
    }

    /**
     * Posting a null list is how subscribers learn that fetching the inbox list failed.
     */
    public void returnInboxListFailed() {
        BusProvider.getBus().post(new InboxMessageList(null));
    }

    public void generateCredentials() {
        SecurePushCredentials.generateCredentials(appContextHolder.get());
    }
}
