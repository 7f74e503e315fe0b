/*
 * Drives the SDK's notification jobs end to end against a loopback push server and a second
 * loopback server that serves images. Each test feeds a Bundle to XPFirebaseMessagingService as
 * Firebase would, then reads the posted notification back from the shadow NotificationManager
 * under the push id. To tap a body or a button, the test replays the pending intent's saved intent
 * through NotificationOnClickActivity and checks the activity that starts. Channel tests call
 * NotificationUtils directly after writing settings, and action tests then wait for the
 * /push/action reports the server collects.
 */
package quaranex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import ie.nordavex.extremepush.NotificationOnClickActivity;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.google.XPFirebaseMessagingService;
import ie.nordavex.extremepush.util.NotificationUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * Extra key under which the pushed Message travels in the intents that notifications and taps
     * carry.
     */
    private static final String MESSAGE = "ie.nordavex.extremepush.GCMIntenService.extras_push_message";

    private Application app;
    private NotificationManager manager;
    private PushServer server;
    private HttpServer images;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // startSdk returns only after the device is registered, so every test starts with a
        // registered device.
        server = AppSetup.startSdk(app);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Any URL on the image server returns this 8x8 PNG, so icons, pictures and carousel items
        // all load.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 takes a free ephemeral port, which image() reads back from the bound address.
        images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
    }

    @After
    public void tearDown() {
        server.stop();
        images.stop(0);
    }

    private String image(String name) {
        return "http://" + images.getAddress().getHostString() + ":" + images.getAddress().getPort() + "/" + name;
    }

    private Notification push(String id, String... keysAndValues) {
        Bundle data = new Bundle();
        data.putString("from", AppSetup.SENDER_ID);
        data.putString("id", id);
        data.putString("text", "Story " + id);
        // Extra fields come as key, value pairs: an odd count would index past the end.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(XPFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // The push id doubles as the notification id, so it must parse as an int.
        return shadowOf(manager).getNotification(Integer.parseInt(id));
    }

    /** Taps the pending intent as the system would and returns what the tap opened, if anything. */
    private Intent tap(PendingIntent pendingIntent) {
        Robolectric.buildActivity(NotificationOnClickActivity.class, shadowOf(pendingIntent).getSavedIntent()).setup();
        // Returns null when the tap starts no activity, as for carousel arrows or an intent button
        // without an action.
        return shadowOf(app).getNextStartedActivity();
    }

    private static Message messageOf(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent().getParcelableExtra(MESSAGE);
    }

    @Test
    public void pushIsPostedWithButtonsThenRepostedWithItsImages() throws Exception {
        // Buttons alone keep the BigTextStyle template shown below.
        Notification plain = push("11", "actions", "[{\"id\":\"a\",\"title\":\"Read\"},{\"id\":\"b\",\"title\":\"Save\"}]");
        assertEquals("Story 11", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NotificationUtils.DEFAULT_CHANNEL_ID, plain.getChannelId());
        assertEquals("Read", plain.actions[0].title.toString());
        assertEquals("Save", plain.actions[1].title.toString());
        assertEquals(Notification.BigTextStyle.class.getName(), plain.extras.getString(Notification.EXTRA_TEMPLATE));

        push("12", "icon", image("icon.png"), "picture", image("picture.png"));
        // Images are fetched off the main thread and the notification is then reposted, so this
        // waits until the large icon appears.
        AppSetup.runUntil(() -> shadowOf(manager).getNotification(12).getLargeIcon() != null);
        Notification withImages = shadowOf(manager).getNotification(12);
        assertEquals(Notification.BigPictureStyle.class.getName(), withImages.extras.getString(Notification.EXTRA_TEMPLATE));
        // With a picture, the template switches to BigPictureStyle and the text moves into the
        // summary.
        assertEquals("Story 12", withImages.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void channelFollowsSoundPriorityAndBadgeSettings() {
        NotificationUtils.createNotificationChannel(app, "Bell", "bell");
        // A sound with its own channel routes the notification to that channel, whatever the
        // priority.
        assertEquals("bell", NotificationUtils.addChannelToNotification(app, new NotificationCompat.Builder(app, ""), "bell", 1).build().getChannelId());
        // Expected ids in loop order, badges outer and priority inner; for example i = 2 is badges
        // off with priority 1, which gives the no-dots priority channel.
        String[] expected = {"xp_priority_channel", NotificationUtils.DEFAULT_CHANNEL_ID,
                NotificationUtils.NO_DOTS_PRIORITY_CHANNEL_ID, NotificationUtils.NO_DOTS_CHANNEL_ID};
        int i = 0;
        for (boolean badges : new boolean[] {true, false}) {
            AppSetup.settings(app).putBoolean(SharedPrefUtils.NOTIFICATION_BADGE_ENABLED, badges).commit();
            for (int priority : new int[] {1, 0}) {
                assertEquals(expected[i++], NotificationUtils.addChannelToNotification(app,
                        new NotificationCompat.Builder(app, ""), "none", priority).build().getChannelId());
            }
        }
    }

    @Test
    public void channelsAreMadeFromTheSettingsAndEachSoundPairOnce() throws Exception {
        // With badges off, the channels are made in their no-dots form, which cannot show badges.
        AppSetup.settings(app).putBoolean(SharedPrefUtils.NOTIFICATION_BADGE_ENABLED, false).commit();
        NotificationUtils.createNotificationChannel(app);
        NotificationChannel noDots = manager.getNotificationChannel(NotificationUtils.NO_DOTS_CHANNEL_ID);
        assertEquals("Quaranex_nd", noDots.getName().toString());
        assertFalse(noDots.canShowBadge());
        assertEquals("priority_Quaranex_nd", manager.getNotificationChannel(NotificationUtils.NO_DOTS_PRIORITY_CHANNEL_ID).getName().toString());

        // The stored channel name feeds the priority channel's name, prefixed with priority_.
        AppSetup.settings(app).putBoolean(SharedPrefUtils.NOTIFICATION_BADGE_ENABLED, true)
                .putString(SharedPrefUtils.NOTIFICATION_CHANNEL_NAME, "News").commit();
        NotificationUtils.createNotificationChannel(app);
        assertEquals("priority_News", manager.getNotificationChannel("xp_priority_channel").getName().toString());

        NotificationUtils.createNotificationChannel(app, "Bell", "bell");
        // Each sound pair is a plain channel plus a high-importance channel named with the
        // priority suffix, and the pair is recorded in the stored sound-channel JSON.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("bellpriority").getImportance());
        assertEquals("Bell", new JSONObject(SharedPrefUtils.getNotificationSoundChannels(app)).getString("bell"));
        manager.deleteNotificationChannel("bell");
        // The pair is already recorded in settings, so the deleted channel is not made again.
        NotificationUtils.createNotificationChannel(app, "Bell again", "bell");
        assertNull(manager.getNotificationChannel("bell"));
    }

    @Test
    public void tappingTheBodyOpensTheNamedActivityOrTheMainOne() {
        Intent opened = tap(push("21").contentIntent);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("ie.nordavex.extremepush.extras_from_notification", false));
        assertEquals("21", ((Message) opened.getParcelableExtra(MESSAGE)).id);
        // The SDK also keeps the opened intent, which getNewIntent returns as the same instance.
        assertSame(opened, SharedPrefUtils.getNewIntent());

        String existing = NotificationOnClickActivity.class.getName();
        assertEquals(existing, tap(push("22", "notifyintent", existing).contentIntent).getComponent().getClassName());
        // A notifyintent naming a class that does not exist falls back to MainActivity.
        assertEquals(MainActivity.class.getName(),
                tap(push("23", "notifyintent", "quaranex.NoSuchActivity").contentIntent).getComponent().getClassName());

        // With a whitelist set, a notifyintent outside it opens the stored default activity
        // instead.
        AppSetup.settings(app).putStringSet(SharedPrefUtils.NOTIFICATION_WHITELIST, Set.of(MainActivity.class.getName()))
                .putString(SharedPrefUtils.NOTIFICATION_DEFAULT_ACTIVITY, "quaranex.Inbox").commit();
        assertEquals("quaranex.Inbox", tap(push("24", "notifyintent", existing).contentIntent).getComponent().getClassName());
    }

    @Test
    public void actionButtonsOpenTheirTargetCancelAndReportTheHit() throws Exception {
        // The first url is percent-encoded twice (%253A encodes %3A); the assertion below expects
        // the tap to open the fully decoded address.
        Notification notification = push("31", "actions", "["
                + "{\"id\":\"web\",\"title\":\"Web\",\"url\":\"https%253A%252F%252Fexample.org%252Fstory%253Fid%253D7\"},"
                + "{\"id\":\"deep\",\"title\":\"Deep\",\"deeplink\":\"quaranex://story/7\"},"
                + "{\"id\":\"app\",\"title\":\"App\",\"mode\":\"foreground\",\"url\":\"https%253A%252F%252Fexample.org\",\"deeplink\":\"quaranex://home\"}]");

        Intent web = tap(notification.actions[0].actionIntent);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/story?id=7", web.getDataString());
        // A url button cancels its notification after opening the link.
        assertNull(shadowOf(manager).getNotification(31));

        Intent deep = tap(notification.actions[1].actionIntent);
        assertEquals("quaranex://story/7", deep.getDataString());
        assertTrue((deep.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A foreground-mode button opens the app instead of its url or deeplink and passes both
        // along in the Message.
        Intent foreground = tap(notification.actions[2].actionIntent);
        assertEquals(MainActivity.class.getName(), foreground.getComponent().getClassName());
        assertEquals("app", foreground.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked"));
        Message opened = foreground.getParcelableExtra(MESSAGE);
        assertEquals("https://example.org", opened.url);
        assertEquals("quaranex://home", opened.deeplink);

        // Waits until two /push/action reports, for web and deep, have reached the server.
        AppSetup.runUntil(() -> server.reports.stream().filter(r -> r.optString("path").equals("/push/action")).count() == 2);
        JSONObject webHit = server.reports.stream().filter(r -> r.optString("action_id").equals("web")).findFirst().get();
        assertEquals("31", webHit.getString("push_id"));
        // A button hit is reported with action 1 and the push and button ids, and without a
        // dismiss field.
        assertEquals(1, webHit.getInt("action"));
        assertFalse(webHit.has("dismiss"));
        assertTrue(server.reports.stream().anyMatch(r -> r.optString("action_id").equals("deep")));
    }

    @Test
    public void intentActionsLaunchTheDescribedIntent() throws Exception {
        // extraLong and extraString hold arrays of one-key objects, each put on the launched
        // intent as an extra of that type; the third intent has no action.
        Notification notification = push("41", "actions", "["
                + "{\"id\":\"map\",\"title\":\"Map\",\"intent\":{\"action\":\"android.intent.action.VIEW\",\"data\":\"geo:51.9,-8.47\","
                + "\"extraLong\":[{\"story\":42}],\"extraString\":[{\"source\":\"push\"}]}},"
                + "{\"id\":\"share\",\"title\":\"Share\",\"intent\":{\"action\":\"android.intent.action.SEND\",\"type\":\"text/plain\"}},"
                + "{\"id\":\"broken\",\"title\":\"Broken\",\"dismiss\":\"1\",\"intent\":{\"type\":\"text/plain\"}}]");

        Intent map = tap(notification.actions[0].actionIntent);
        assertEquals("geo:51.9,-8.47", map.getDataString());
        assertEquals(42L, map.getLongExtra("story", 0));
        assertEquals("push", map.getStringExtra("source"));

        Intent chooser = tap(notification.actions[1].actionIntent);
        // A SEND intent is wrapped in a chooser, with the original intent under EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());

        // The actionless intent opens nothing, yet a report is still expected: it carries dismiss
        // 1 and no action_id.
        assertNull(tap(notification.actions[2].actionIntent));
        AppSetup.runUntil(() -> server.reports.stream().filter(r -> r.optString("path").equals("/push/action")).count() == 3);
        assertTrue(server.reports.stream().anyMatch(r -> r.optString("action_id").equals("map") && !r.has("dismiss")));
        assertTrue(server.reports.stream().anyMatch(r -> r.optString("path").equals("/push/action")
                && !r.has("action_id") && r.optInt("dismiss") == 1));
    }

    @Test
    public void carouselButtonsMoveThroughItsItemsBothWays() {
        String carousel = "[{\"image\":\"" + image("1.png") + "\",\"deeplink\":\"quaranex://1\"},"
                + "{\"image\":\"" + image("2.png") + "\",\"deeplink\":\"quaranex://2\"},"
                + "{\"image\":\"" + image("3.png") + "\",\"deeplink\":\"quaranex://3\"}]";
        // A carousel posts its first item with arrow buttons, and the content intent's Message
        // carries that item's deeplink.
        Notification first = push("51", "carousel", carousel);
        assertEquals("quaranex://1", messageOf(first.contentIntent).deeplink);
        assertEquals("<", first.actions[0].title.toString());

        // The back arrow on the first of three items wraps around to the third, reposts under the
        // same id 51 and opens no activity.
        assertNull(tap(first.actions[0].actionIntent));
        Message shown = messageOf(shadowOf(manager).getNotification(51).contentIntent);
        assertEquals("quaranex://3", shown.deeplink);
        assertEquals(image("3.png"), shown.picture);

        // The forward arrow on the third item wraps around to the first again.
        tap(shadowOf(manager).getNotification(51).actions[1].actionIntent);
        assertArrayEquals(new String[] {"quaranex://1", image("1.png")},
                new String[] {messageOf(shadowOf(manager).getNotification(51).contentIntent).deeplink,
                        messageOf(shadowOf(manager).getNotification(51).contentIntent).picture});
        // Moving through the carousel reposts the notification and never cancels it.
        assertNotNull(shadowOf(manager).getNotification(51));
    }
}
