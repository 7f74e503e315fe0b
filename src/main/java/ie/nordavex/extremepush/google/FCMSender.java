/*
 * Sends a data map to Firebase Cloud Messaging as an upstream message, doing the work in a
 * background AsyncTask. The map is logged before sending, and a fixed confirmation string is
 * logged on the main thread afterwards. The message id is made from the stored server device id,
 * the current time in milliseconds and a process-wide counter. The recipient is the stored sender
 * id followed by "@fcm.googleapis.com".
 */
package ie.nordavex.extremepush.google;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Firebase Cloud Messaging sender
 */
public class FCMSender {

    private static final String TAG = "XPFirebaseMessagingService";

    /**
     * Static, so every sender shares it; incrementAndGet keeps ids distinct within one
     * millisecond, across threads too. The first id ends in 1.
     */
    private static AtomicInteger msgId = new AtomicInteger();

    protected WeakReference<Context> contextHolder;

    /**
     * Sends upstream message to FCM.
     */
    public void sendUpstream(Context context, final Map data) {
        // Held weakly so the background task does not keep the context alive; get() can return
        // null by the time doInBackground runs.
        contextHolder = new WeakReference<Context>(context);

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                LogEventsUtils.sendLogTextMessage(TAG, data.toString());
                // Example: device id "abc", time 1000 and a counter that reaches 3 give the id
                // "abc-1000-3".
                String id = SharedPrefUtils.getServerDeviceId(contextHolder.get()) + "-" +
                        System.currentTimeMillis() + "-" + msgId.incrementAndGet();
                FirebaseMessaging fm = FirebaseMessaging.getInstance();
                fm.send(new RemoteMessage.Builder(SharedPrefUtils.getSenderId(contextHolder.get()) + "@fcm.googleapis.com")
                        .setMessageId(id)
                        .setData(data)
                        .setTtl(600)
                        .build());
                return "Sent message";
            }

            @Override
            protected void onPostExecute(String msg) {
                LogEventsUtils.sendLogTextMessage(TAG, msg);
            }
        }.execute(null, null, null);
    }

}
