/*
 * Robolectric tests of ConnectionManager's requests to a local PushServer: inbox badge, inbox list
 * and HTML, user import and update, push-received reports with retry, RSA credentials and location
 * hits. setUp registers the test on the shared bus, and the subscriber methods record each
 * InboxBadge, InboxMessage and InboxMessageList posted, in order, in events. tearDown unregisters
 * it, so later tests' posts do not land here. serverDeviceIsUnknown stores a device id the server
 * is expected not to recognise, which drives each request down its failure path.
 */
package ie.nordavex.extremepush.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.squareup.otto.Subscribe;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.InboxBadge;
import ie.nordavex.extremepush.api.model.InboxMessage;
import ie.nordavex.extremepush.api.model.InboxMessageList;
import ie.nordavex.extremepush.network.security.SecurePushCredentials;
import ie.nordavex.extremepush.util.BusProvider;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;
import quaranex.AppSetup;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private Application app;
    private PushServer server;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppSetup.startSdk(app);
        // Otto delivers each posted event to the @Subscribe method whose single parameter has that
        // event's type.
        BusProvider.getBus().register(this);
    }

    @After
    public void tearDown() {
        BusProvider.getBus().unregister(this);
        server.stop();
    }

    @Subscribe
    public void onBadge(InboxBadge badge) {
        events.add(badge);
    }

    @Subscribe
    public void onInbox(InboxMessage message) {
        events.add(message);
    }

    @Subscribe
    public void onInboxList(InboxMessageList list) {
        events.add(list);
    }

    /**
     * count starts at 1: nextEvent(2) waits for a second event and returns it.
     */
    private Object nextEvent(int count) throws InterruptedException {
        AppSetup.runUntil(() -> events.size() >= count);
        return events.get(count - 1);
    }

    private String serverDeviceIsUnknown() {
        SharedPrefUtils.setServerDeviceId(app, "stranger");
        return "stranger";
    }

    @Test
    public void inboxBadgeIsStoredAndPostedOnlyWhenItChanges() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ConnectionManager.getInstance().getInboxBadge(app, new WeakReference<>(activity));
        // The first fetch is expected to post an event holding the activity and to store the badge
        // 2.
        assertSame(activity, ((InboxBadge) nextEvent(1)).activityHolder.get());
        assertEquals(2, SharedPrefUtils.getInboxBadge(app));

        ConnectionManager.getInstance().getInboxBadge(app, new WeakReference<>(activity));
        // Fetching the same badge again still posts an event, but its activity reference is empty.
        assertNull(((InboxBadge) nextEvent(2)).activityHolder.get());

        // An empty success body is handled the same way and posts an event with no activity.
        new InboxBadgeResponseHandler(app, new WeakReference<>(activity)).onSuccess(200, null, "");
        assertNull(((InboxBadge) nextEvent(3)).activityHolder.get());
    }

    @Test
    public void inboxListAndHtmlReachTheAppOnTheBusOrFailThere() throws Exception {
        ConnectionManager.getInstance().getInboxList(app);
        InboxMessageList list = (InboxMessageList) nextEvent(1);
        // The list event is expected to hold three messages, the first titled Welcome.
        assertEquals(3, list.messages.size());
        assertEquals("Welcome", list.messages.get(0).title);
        ConnectionManager.getInstance().getInbox(app);
        assertTrue(((InboxMessage) nextEvent(2)).html.contains("<li><b>Weekend edition</b>"));

        serverDeviceIsUnknown();
        ConnectionManager.getInstance().getInboxList(app);
        // With an unknown device, both requests still post their event, with null messages and
        // null html, so subscribers learn of the failure.
        assertNull(((InboxMessageList) nextEvent(3)).messages);
        ConnectionManager.getInstance().getInbox(app);
        assertNull(((InboxMessage) nextEvent(4)).html);
    }

    @Test
    public void usersAreImportedAndUpdatedWithTheReplyHandedToTheApp() throws Exception {
        List<String> replies = Collections.synchronizedList(new ArrayList<>());
        XPCallbackHandler callback = new XPCallbackHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                replies.add("ok " + response.optJSONObject("user"));
            }

            @Override
            public void onFailure(JSONObject response) {
                replies.add("failed " + response);
            }
        };
        ConnectionManager.getInstance().importUser(app, new JSONObject().put("id", "u1").put("name", "Ann"), callback);
        AppSetup.runUntil(() -> replies.size() == 1);
        ConnectionManager.getInstance().updateUser(app, new JSONObject().put("name", "Ann B"), callback);
        AppSetup.runUntil(() -> replies.size() == 2);
        // The update reply is expected to hold the id from the import together with the new name.
        assertEquals("ok {\"id\":\"u1\",\"name\":\"Ann B\"}", replies.get(1));

        serverDeviceIsUnknown();
        ConnectionManager.getInstance().updateUser(app, new JSONObject().put("name", "Bo"), callback);
        AppSetup.runUntil(() -> replies.size() == 3);
        // An unknown device is expected to fail, with the server's code 901 passed as the JSON to
        // onFailure.
        assertEquals("failed {\"code\":901}", replies.get(2));
        // A non-JSON failure body reaches onFailure as an empty JSON object.
        new ImportUserResponseHandler(callback).onFailure(500, null, "<html>busy</html>", null);
        assertEquals("failed {}", replies.get(3));
        // An empty success body reaches onSuccess as a JSON object with no user, so optJSONObject
        // gives null.
        new ImportUserResponseHandler(callback).onSuccess(200, null, "");
        assertEquals("ok null", replies.get(4));
    }

    private long pushReceivedRequests() {
        // Holds the server's lock while streaming its request list, and counts only the
        // /push/received requests.
        synchronized (server) {
            return server.requests.stream().filter("/push/received"::equals).count();
        }
    }

    /** Waits for the failed report's retry to be scheduled, checks its delay, then lets it go. */
    private void assertResentAfter(long delay) throws InterruptedException {
        long sent = pushReceivedRequests();
        // Waits until the main looper holds a task due in the future, the retry. It then checks
        // that task's delay against the current uptime.
        AppSetup.runUntil(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        assertEquals(delay, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        // Advancing the paused looper clock by exactly the delay runs the retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        AppSetup.runUntil(() -> pushReceivedRequests() == sent + 1);
    }

    private void assertNotResent() throws InterruptedException {
        // Gives any pending reply time to arrive and runs what is due. It then requires an empty
        // queue, since a zero next-task time means nothing is scheduled.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void pushReceivedIsResentWithExponentialDelayOnlyOnGatewayErrors() throws Exception {
        Intent push = new Intent().putExtra("id", "61");
        // With the server unavailable, the report and three retries are all refused. The retries
        // wait 5000, 10000 and 20000 ms, which is 5000 × 2^n for n = 0, 1, 2. No fourth retry
        // follows, so there are four requests in all.
        server.beUnavailableFor(10);
        ConnectionManager.getInstance().pushReceived(app, push, "read");
        AppSetup.runUntil(() -> pushReceivedRequests() == 1);
        assertResentAfter(5000);
        assertResentAfter(10000);
        assertResentAfter(20000);
        assertNotResent();
        assertEquals(4, pushReceivedRequests());

        // This time the first retry is expected to get through, and the report then carries the
        // action id passed in.
        server.beUnavailableFor(1);
        ConnectionManager.getInstance().pushReceived(app, push, "read");
        AppSetup.runUntil(() -> pushReceivedRequests() == 5);
        assertResentAfter(5000);
        AppSetup.runUntil(() -> server.reports.size() == 1);
        assertEquals("read", server.reports.get(0).getString("action_id"));

        // An unknown device fails once, as request 7, and no retry is scheduled, because only
        // gateway errors are resent.
        serverDeviceIsUnknown();
        ConnectionManager.getInstance().pushReceived(app, push, null);
        AppSetup.runUntil(() -> pushReceivedRequests() == 7);
        assertNotResent();
    }

    @Test
    public void credentialsAreMadeSentAndDecryptWhatTheirKeysEncrypted() throws Exception {
        // Generating credentials is expected to store a key pair and send the public key to the
        // server, which records it against the device id.
        PushConnector.mPushConnector.generateCredentials();
        String publicKey = SharedPrefUtils.getPushRsaPublic(app);
        AppSetup.runUntil(() -> publicKey.equals(server.devices.get(SharedPrefUtils.getServerDeviceId(app))));

        // Encrypting with the stored public key and decrypting with the stored private key proves
        // that the two keys form a pair.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-1ANDMGF1PADDING");
        rsa.init(Cipher.ENCRYPT_MODE, SecurePushCredentials.getPublicKey(publicKey));
        String privateKey = app.getSharedPreferences(SharedPrefUtils.PREFERENCES, Context.MODE_PRIVATE)
                .getString("push_rsa_private", null);
        assertEquals("secret", SecurePushCredentials.decryptRSA(
                Base64.encodeToString(rsa.doFinal("secret".getBytes()), Base64.DEFAULT), privateKey));

        // decryptAES is checked against a known key in ECB mode with PKCS5 padding.
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));
        assertEquals("hello", SecurePushCredentials.decryptAES(
                Base64.encodeToString(aes.doFinal("hello".getBytes()), Base64.DEFAULT), "0123456789abcdef"));

        // Bytes that are not valid ciphertext are expected to give an empty string rather than
        // throw.
        assertEquals("", SecurePushCredentials.decryptRSA(new byte[] {1, 2, 3},
                SecurePushCredentials.getPrivateKey(privateKey)));
        // After that failed decryption, the stored public key is expected to have changed.
        assertNotEquals(publicKey, SharedPrefUtils.getPushRsaPublic(app));
    }

    @Test
    public void locationReportFromAnUnknownDeviceUnregistersIt() throws Exception {
        serverDeviceIsUnknown();
        Location here = new Location("network");
        here.setLatitude(51.8985);
        here.setLongitude(-8.4756);
        // A location hit from an unknown device is expected to clear the stored device id, and the
        // server should record no report.
        ConnectionManager.getInstance().hitLocation(app, "city-centre", here);
        AppSetup.runUntil(() -> SharedPrefUtils.getServerDeviceId(app).isEmpty());
        assertTrue(server.reports.isEmpty());
    }
}
