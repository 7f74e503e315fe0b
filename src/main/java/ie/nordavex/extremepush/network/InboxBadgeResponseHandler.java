/*
 * Handles the inbox badge response. When the parsed badge differs from the stored one, it saves
 * the new value and posts the InboxBadge event prepared at construction on the bus. In every other
 * case, including an HTTP failure, it posts an InboxBadge with an empty activity reference, which
 * serves as the error signal.
 */
package ie.nordavex.extremepush.network;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.api.model.InboxBadge;
import ie.nordavex.extremepush.util.BusProvider;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;

class InboxBadgeResponseHandler extends LogFailureResponseHandler {

	private static final String TAG = InboxBadgeResponseHandler.class.getSimpleName();
	private WeakReference<Context> contextHolder;
	private InboxBadge mBadge;

	public InboxBadgeResponseHandler(Context context, WeakReference<Activity> activityHolder) {
		super(TAG, "Failed to retrieve inboxBadge: ");
		contextHolder = new WeakReference<Context>(context);
		// Built up front so a successful update posts an event that carries the caller's activity
		// reference.
		mBadge = new InboxBadge(activityHolder);
	}

	private void inboxBadgeError() {
        // The empty activity reference is what tells this event apart from a real badge update.
        BusProvider.getBus().post(new InboxBadge(new WeakReference<Activity>(null)));
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		Context context = contextHolder.get();
		LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + responseString);
		if (context == null) {
			// A gone context ends the call without posting anything, not even the error event.
			return;
		}
		if (TextUtils.isEmpty(responseString)) {
			inboxBadgeError();
			return;
		}
		String inboxBadge = ResponseParser.parseInboxBadge(responseString);
		// The stored badge is turned into a string so it can be compared with the parsed one.
		// Example: stored 3 and parsed "3" post the error event; parsed "4" is saved and posted.
		String previousInboxBadge = String.valueOf(SharedPrefUtils.getInboxBadge(context));
		if (TextUtils.isEmpty(inboxBadge) || TextUtils.equals(previousInboxBadge, inboxBadge)) {
			inboxBadgeError();
		} else {
			SharedPrefUtils.setInboxBadge(inboxBadge, context);
			BusProvider.getBus().post(mBadge);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString,
			Throwable throwable) {
		super.onFailure(statusCode, headers, responseString, throwable);
		// Failure logging is left to the parent; the error event is posted afterwards.
		inboxBadgeError();
	}

}
