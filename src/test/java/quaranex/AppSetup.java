package quaranex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.util.function.BooleanSupplier;

import pushserver.PushServer;

/**
 * What the app and its build do before the SDK starts: the settings the app writes, the parts of
 * Google's library manifests that an app build merges in, and Firebase's set-up.
 */
public final class AppSetup {

    /**
     * The "from" of every test push, the Firebase sender id and the middle part of the application
     * id below all use this value.
     */
    public static final String SENDER_ID = "1234567890";

    private AppSetup() {
    }

    /** Starts the server replacement on loopback and points the settings at it. */
    public static PushServer startServer(Context context) throws Exception {
        PushServer server = new PushServer();
        // PushConnector.start reads the server address and sender id from these settings, so they
        // must be written before it runs.
        settings(context).putString(SharedPrefUtils.SERVER_URL, server.url())
                .putString(SharedPrefUtils.SENDER_ID, SENDER_ID).commit();
        return server;
    }

    /** The app's start: server, settings, Firebase, then PushConnector, until the device is registered. */
    public static PushServer startSdk(Application app) throws Exception {
        PushServer server = startServer(app);
        setUpFirebase(app);
        PushConnector.start(app);
        // Registration finishes on other threads. An empty server device id means it is not done
        // yet, and runUntil fails after 15 seconds.
        runUntil(() -> !SharedPrefUtils.getServerDeviceId(app).isEmpty());
        return server;
    }

    public static android.content.SharedPreferences.Editor settings(Context context) {
        return context.getSharedPreferences(SharedPrefUtils.PREFERENCES, Context.MODE_PRIVATE).edit();
    }

    public static void setUpFirebase(Application app) {
        // Firebase finds its components through this service's metadata, keyed by
        // "com.google.firebase.components:" plus the registrar class. A registrar left out here is
        // not available to FirebaseApp.
        ServiceInfo discovery = new ServiceInfo();
        discovery.name = "com.google.firebase.components.ComponentDiscoveryService";
        discovery.packageName = app.getPackageName();
        discovery.metaData = new Bundle();
        for (String registrar : new String[] {"com.google.firebase.messaging.FirebaseMessagingRegistrar",
                "com.google.firebase.installations.FirebaseInstallationsRegistrar",
                "com.google.firebase.datatransport.TransportRegistrar"}) {
            discovery.metaData.putString("com.google.firebase.components:" + registrar,
                    "com.google.firebase.components.ComponentRegistrar");
        }
        shadowOf(app.getPackageManager()).addOrUpdateService(discovery);
        Bundle appMetaData = new Bundle();
        appMetaData.putInt("com.google.android.gms.version", 12451000);
        // The same metadata goes on the package manager's copy and on the app's own
        // ApplicationInfo, so the entry is found whichever one is read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = appMetaData;
        app.getApplicationInfo().metaData = appMetaData;
        // FirebaseApp keeps its default instance in a static, and initializeApp throws if a
        // default app already exists, so the static is cleared first.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:" + SENDER_ID + ":android:0123456789abcdef")
                .setApiKey("AImyLxBhabbmoFauZoeQhfIxjkdQwp1376972")
                .setProjectId("quaranex-example")
                .setGcmSenderId(SENDER_ID)
                .build());
    }

    /** Runs the main looper until the condition holds, as replies from other threads arrive. */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The condition is tested before each idle, so one that already holds returns without
            // running the looper. The sleep gives background threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
