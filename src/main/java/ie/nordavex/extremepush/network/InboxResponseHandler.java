/*
 * Handles the inbox page response. It posts the parsed HTML as an InboxMessage on the bus, or an
 * InboxMessage with null content when parsing gives nothing or the request fails.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.text.TextUtils;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.api.model.InboxMessage;
import ie.nordavex.extremepush.util.BusProvider;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;

class InboxResponseHandler extends LogFailureResponseHandler {
	
	private static final String TAG = InboxResponseHandler.class.getSimpleName();
	private WeakReference<Context> contextHolder;
	
	public InboxResponseHandler(Context context) {
		super(TAG, "Failed to retrieve inbox: ");
		contextHolder = new WeakReference<Context>(context);
	}

	private void inboxError() {
		// An InboxMessage with null content is the error signal that subscribers receive.
		BusProvider.getBus().post(new InboxMessage(null));
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		Context context = contextHolder.get();
		LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + responseString);
		
		if (context == null) {
			return;
		}

		if (TextUtils.isEmpty(responseString)) {
			// An empty body returns without posting anything, unlike a parse miss or an HTTP
			// failure, which post the error event.
			return;
		}

		String inboxHtml = ResponseParser.parseInboxHtml(responseString, context);

		if (!TextUtils.isEmpty(inboxHtml)) {
			BusProvider.getBus().post(new InboxMessage(inboxHtml));
		} else {
			// Reached when the parsed HTML is null or empty.
			inboxError();
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString,
			Throwable throwable) {
		super.onFailure(statusCode, headers, responseString, throwable);
		inboxError();
	}	
	
}
