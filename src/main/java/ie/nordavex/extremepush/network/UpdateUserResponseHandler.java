/*
 * Handles the server's reply to a user-update request. The success and failure bodies are both
 * logged under the same tag, then parsed as JSON and passed to an optional callback. A body that
 * is not valid JSON reaches the callback as an empty JSONObject.
 */
package ie.nordavex.extremepush.network;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserResponseHandler extends LogFailureResponseHandler {

    private static final String TAG = "Update user response";
    private XPCallbackHandler mCallbackHandler;

    /**
     * The callback may be null, in which case replies are only logged.
     */
    public UpdateUserResponseHandler(XPCallbackHandler callbackHandler) {
        super(TAG, "Failed to update user");
        mCallbackHandler = callbackHandler;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String response) {
        // A null body becomes "" so that logging and parsing always get a string. Parsing ""
        // fails, so the callback then receives an empty object.
        if (response == null) {
            response = "";
        }

        LogEventsUtils.sendLogTextMessage(TAG, response);

        if (mCallbackHandler != null) {
            try {
                mCallbackHandler.onSuccess(new JSONObject(response));
            } catch (JSONException e) {
                mCallbackHandler.onSuccess(new JSONObject());
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
        if (response == null) {
            response = "";
        }

        LogEventsUtils.sendLogTextMessage(TAG, response);

        if (mCallbackHandler != null) {
            try {
                // This mirrors the success path, so a failure reply with a non-JSON body still
                // reaches onFailure, as an empty object.
                mCallbackHandler.onFailure(new JSONObject(response));
            } catch (JSONException e) {
                mCallbackHandler.onFailure(new JSONObject());
            }
        }
    }
}
