/*
 * Reports to the server that a push was received. When the server answers 503, 502 or 504, the
 * same report is retried on a Handler with growing delays, up to the configured number of retries.
 * The retry Runnable resends through ConnectionManager and passes in this same handler, so the
 * iteration count carries across attempts.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.config.ConnectionConfig;
import ie.nordavex.extremepush.util.ExponentialDelay;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.ReconnectDelay;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

class PushReceivedHandler extends TextHttpResponseHandler {
	
	private static final String TAG = PushReceivedHandler.class.getSimpleName();

	/**
	 * Number of retries scheduled so far; it is also used as the exponent input for the next
	 * delay.
	 */
	private int mCurrentIteration;
	private Handler mHandler;
	private Long mTimeout;
	private int mNumberOfRetries;
	private Runnable mRunnable;
	private WeakReference<Context> contextHolder;
	private ReconnectDelay mReconnectDelay;
	private Intent mIntent;

	public PushReceivedHandler(Context context, Intent intent, String actionId) {
		init(context, intent, actionId, ConnectionConfig.SERVER_CONNECTION_TIMEOUT,ConnectionConfig.SERVER_CONNECTION_RETRIES);
	}

	private void init(Context context, Intent intent, final String actionId, Long timeout,
			int numberOfRetries) {
		contextHolder = new WeakReference<Context>(context);
		mCurrentIteration = 0;
		// The no-argument Handler binds to the constructing thread's Looper, so the handler must
		// be built on a thread that has one.
		mHandler = new Handler();
		mTimeout = timeout;
		mNumberOfRetries = numberOfRetries;
		mReconnectDelay = new ExponentialDelay();
		mIntent = intent;
		// The retry resends the same report through this handler, so the retry count holds.
		mRunnable = new Runnable() {
			
			@Override
			public void run() {
				Context context = contextHolder.get();
				if (context != null) {
					ConnectionManager.getInstance().sendPushReceived(context, mIntent, actionId, PushReceivedHandler.this);
				}
			}
		};
	}
	
	private void repeatRequest() {
		// The same delay is logged in whole seconds and scheduled in milliseconds.
		LogEventsUtils.sendLogTextMessage(TAG, "Delayed pushReceived on : "+mReconnectDelay.getDelay(mTimeout, mCurrentIteration)/ 1000 + " seconds.");
		mHandler.postDelayed(mRunnable, mReconnectDelay.getDelay(mTimeout, mCurrentIteration));
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString,
			Throwable throwable) {

		Context context = contextHolder.get();

//		If context is changed, push will not send as context is needed.
		if (context == null) {
			// Without a context no retry is possible, so the failure is dropped without logging.
			return;
		}
		LogEventsUtils.sendLogTextMessage(TAG, "Push received request failed." + ":" + responseString + ";\n"
				+ throwable.getMessage());

		switch (statusCode) {
		case HttpURLConnection.HTTP_UNAVAILABLE:
		case HttpURLConnection.HTTP_BAD_GATEWAY:
		case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
			// The count is raised after scheduling, so the first delay uses iteration 0. Example:
			// with 3 retries, iterations 0, 1 and 2 schedule a resend, and at 3 no more are made.
			if (mCurrentIteration < mNumberOfRetries) {
				repeatRequest();
				mCurrentIteration++;
			}
			break;
		// Any other status, client errors included, is logged but not retried.
		default:
			break;
		}

	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		Context context = contextHolder.get();

//		If context is changed, push will not send as context is needed.
		if (context == null) {
			return;
		}
		// Success is only logged, and only while the context is alive.
		LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + responseString);
	}

}
