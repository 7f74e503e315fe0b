/*
 * Base reply handler that only logs. Subclasses override onSuccess to act on the reply and call
 * super to keep the log line.
 */
package ie.nordavex.extremepush.network;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.util.LogEventsUtils;

/**
 * Logs the reply, and on failure the given message with it.
 */
public class LogFailureResponseHandler extends TextHttpResponseHandler {

    private final String mTag;
    private final String mFailMessage;

    public LogFailureResponseHandler(String tag, String failMessage) {
        mTag = tag;
        mFailMessage = failMessage;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        LogEventsUtils.sendLogTextMessage(mTag, "Caught response: " + responseString);
    }

    /**
     * Example: a 500 reply with body "err" under the message "Failed to update device: " logs
     * "Failed to update device: 500 err"; a null body appears as "null".
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        LogEventsUtils.sendLogTextMessage(mTag, mFailMessage + statusCode + " " + responseString);
    }
}
