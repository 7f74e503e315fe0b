/*
 * Carries everything needed to finish a notification whose images must be downloaded first.
 * handleNotificationImage starts an AsyncTask that fetches the icon, big picture and wearable
 * background in the background, then applies them to the builder on the main thread and posts
 * through UrlUtils.postNotification. On Android M and later, posting happens only if a
 * notification with the message's id is already active. The job's public fields are copied into
 * the task when it is created.
 */
package ie.nordavex.extremepush.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import ie.nordavex.extremepush.api.model.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class used to hold all information needed to load images from messages, and then post
 * a notification when the images are fetched
 */

public class ImageHandlerJob {

    public static final String TAG = ImageHandlerJob.class.getSimpleName();
    public NotificationCompat.Builder mBuilder;
    public Message mMessage;
    public Intent mIntent;
    public boolean mCarouselNav;

    public ImageHandlerJob(NotificationCompat.Builder mBuilder, Message mMessage, Intent mIntent, boolean mCarouselNav) {
        this.mBuilder = mBuilder;
        this.mMessage = mMessage;
        this.mIntent = mIntent;
        this.mCarouselNav = mCarouselNav;
    }

    /**
     * Each call starts a new task. AsyncTask.execute runs tasks one after another on the shared
     * serial executor.
     */
    public static void handleNotificationImage(ImageHandlerJob job, Context context) {
        new NotificationImageHandler(job, context).execute();
    }


    /**
     * The message id is parsed as an int and compared with each active notification's id. A null
     * context, message or manager raises NullPointerException, which is caught and yields false. A
     * non-numeric id throws NumberFormatException, which is not caught here.
     * getSystemService(Class) needs API 23, which the caller's M check guarantees.
     */
    public static boolean checkNotificationExists(Context context, Message mMessage) {
        try {

            StatusBarNotification[] notifications = context.getSystemService(NotificationManager.class).getActiveNotifications();
            for (StatusBarNotification notification : notifications) {
                if (notification.getId() == Integer.parseInt(mMessage.id)) {
                    return true;
                }
            }

        } catch (NullPointerException e) {
        }
        return false;
    }

    public static class NotificationImageHandler extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Held weakly so a pending download does not keep the context alive. get() can therefore
         * return null once the task finishes.
         */
        private WeakReference<Context> mContextHolder;
        private NotificationCompat.Builder mBuilder;
        private Message mMessage;
        private Bitmap mIcon;
        private Bitmap mPicture;
        private Bitmap mWearableBackground;
        private Intent mIntent;
        private boolean mCarouselNav;

        public NotificationImageHandler(ImageHandlerJob job, Context context) {
            this.mBuilder = job.mBuilder;
            this.mMessage = job.mMessage;
            this.mContextHolder = new WeakReference<>(context);
            this.mIntent = job.mIntent;
            this.mCarouselNav = job.mCarouselNav;
        }

        /**
         * Returns null without any network call for a null or empty URL. It also returns null when
         * the connection fails (the error is logged) and when BitmapFactory cannot decode the
         * data. The stream is closed first and the connection is disconnected afterwards.
         */
        private Bitmap getImage(String url) {
            if (!TextUtils.isEmpty(url)) {
                try {
                    URL imageURL = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) imageURL.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    try (InputStream input = connection.getInputStream()) {
                        return BitmapFactory.decodeStream(input);
                    } finally {
                        connection.disconnect();
                    }

                } catch (IOException e) {
                    LogEventsUtils.sendLogErrorMessage(TAG, e);
                }
            }
            return null;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // The three downloads run one after another. Results go into fields, not the return
            // value, which is always null; onPostExecute reads the fields.
            mIcon = getImage(mMessage.icon);
            mPicture = getImage(mMessage.picture);

            // A missing "wearBackground" entry gives null, which getImage treats as "no image".
            mWearableBackground = getImage(mMessage.data.get("wearBackground"));

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On M and later, the notification is dropped when no matching notification is
                // currently showing.
                if (mContextHolder == null || !checkNotificationExists(mContextHolder.get(), mMessage)) {
                    return;
                }
            }
            if (mIcon != null)
                mBuilder.setLargeIcon(mIcon);
            // With a picture, the message text becomes the expanded summary. Without one,
            // BigTextStyle is used so long text can still expand.
            if (mPicture != null) {
                NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle()
                        .bigPicture(mPicture);
                pictureStyle
                        .setSummaryText(mMessage.text);

                mBuilder.setStyle(pictureStyle);
            } else {
                mBuilder
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(mMessage.text));
            }

            if (mWearableBackground != null) {
                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().setBackground(mWearableBackground);
                mBuilder.extend(wearableExtender);
            }

            // Posting happens even when every download failed, so the notification then has text
            // only.
            UrlUtils.postNotification(mBuilder, mMessage, mContextHolder.get(), mIntent, mCarouselNav);

        }
    }

}
