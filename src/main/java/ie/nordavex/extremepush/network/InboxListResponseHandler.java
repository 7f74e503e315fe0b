/*
 * Handles the inbox list response. It parses the body into message list items and passes them to
 * the shared PushConnector. An HTTP failure is logged and reported to PushConnector as a failed
 * list.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.text.TextUtils;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.InboxMessageListItem;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class InboxListResponseHandler extends LogFailureResponseHandler {
	
	private static final String TAG = InboxListResponseHandler.class.getSimpleName();
	private WeakReference<Context> contextHolder;
	
	public InboxListResponseHandler(Context context) {
		super(TAG, "Failed to retrieve inbox: ");
		contextHolder = new WeakReference<Context>(context);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		Context context = contextHolder.get();
		LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + responseString);
		
		if (context == null) {
			// A gone context or an empty body returns quietly, so PushConnector is told neither of
			// success nor of failure.
			return;
		}
		if (TextUtils.isEmpty(responseString)) {
			return;
		}
		ArrayList<InboxMessageListItem> inboxList = ResponseParser.parseInboxMessageList(responseString, contextHolder);

        // When parsing yields null, nothing is reported either.
        if (inboxList != null) {
            PushConnector.mPushConnector.returnInboxList(inboxList);
        }
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString,
			Throwable throwable) {
		super.onFailure(statusCode, headers, responseString, throwable);
		LogEventsUtils.sendLogTextMessage(TAG, "GetInboxList request failed : "+responseString);
        // Uses the static PushConnector instance, which must be set before a failure arrives.
        PushConnector.mPushConnector.returnInboxListFailed();
	}	
	
}
