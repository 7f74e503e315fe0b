/*
 * Walks the SDK through one full cycle and prints each step instead of asserting it. The app
 * starts and waits for device registration, one push reaches the Firebase messaging service, the
 * posted notification is tapped, and the local server records the tap's report. Each stage reads
 * what the previous one left in Robolectric's shadows of the notification manager, pending intent
 * and activity, so the stages only work in this order.
 */
package quaranex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import ie.nordavex.extremepush.NotificationOnClickActivity;
import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.google.XPFirebaseMessagingService;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

/**
 * The start, as the app's managed code does it: settings, Firebase, PushConnector; then one push
 * arrives and its notification is tapped. Run only by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Settings go in first, so the server URL and sender id are in place when
        // PushConnector.start runs.
        PushServer server = AppSetup.startServer(app);
        AppSetup.setUpFirebase(app);
        PushConnector.start(app);
        // The server's registration reply arrives from another thread; runUntil pumps the main
        // looper until the device id is non-empty and throws after 15 seconds.
        AppSetup.runUntil(() -> !SharedPrefUtils.getServerDeviceId(app).isEmpty());
        System.out.println("Started; the server knows the device as " + SharedPrefUtils.getServerDeviceId(app));

        Bundle push = new Bundle();
        push.putString("from", AppSetup.SENDER_ID);
        push.putString("google.message_id", "0:1001");
        push.putString("id", "1001");
        push.putString("text", "A story is developing in your area.");
        push.putString("actions", "[{\"id\":\"later\",\"title\":\"Later\"}]");
        // The push id 1001 is the id the notification is read back under below.
        Robolectric.setupService(XPFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1001);
        System.out.println("Posted notification 1001 on channel " + notification.getChannelId() + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " [button: "
                + notification.actions[0].title + "]");

        // The saved intent is what a tap delivers; building NotificationOnClickActivity with it
        // and reading its next started activity shows where the tap leads.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        NotificationOnClickActivity tapped = Robolectric.buildActivity(NotificationOnClickActivity.class, tap).setup().get();
        Intent opened = shadowOf(tapped).getNextStartedActivity();
        System.out.println("The tap opened " + opened.getComponent().getClassName() + " with action '"
                + opened.getAction() + "'");

        // The tap's report reaches the server asynchronously, so this waits for its first entry.
        AppSetup.runUntil(() -> server.reports.size() > 0);
        System.out.println("The server recorded: " + server.reports);
        server.stop();
    }
}
