/*
 * Passes the import-user HTTP response to an optional XPCallbackHandler as a JSONObject. On both
 * success and failure, a null body becomes "" and is logged, then parsed. When parsing fails the
 * callback gets an empty object, so it fires even for bodies that are empty or not JSON.
 */
package ie.nordavex.extremepush.network;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportUserResponseHandler extends LogFailureResponseHandler {

    private static final String TAG = "Import user response";

    private XPCallbackHandler mCallbackHandler;

    public ImportUserResponseHandler(XPCallbackHandler callbackHandler) {
        // The parent class gets the tag and a fixed failure message.
        super(TAG, "Failed to import user");
        mCallbackHandler = callbackHandler;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // new JSONObject("") throws JSONException, so an empty or null body reaches the callback
        // as an empty object.
        responseString = responseString != null ? responseString : "";
        LogEventsUtils.sendLogTextMessage(TAG, responseString);
        if (mCallbackHandler != null) {
            try {
                mCallbackHandler.onSuccess(new JSONObject(responseString));
            } catch (JSONException e) {
                // An unparseable success body still reports success, with an empty JSON object.
                mCallbackHandler.onSuccess(new JSONObject());
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        responseString = responseString != null ? responseString : "";
        LogEventsUtils.sendLogTextMessage(TAG, responseString);
        if (mCallbackHandler != null) {
            try {
                // A failure with a JSON body reaches the callback as that object; any other body
                // becomes an empty object below.
                mCallbackHandler.onFailure(new JSONObject(responseString));
            } catch (JSONException e) {
                mCallbackHandler.onFailure(new JSONObject());
            }
        }
    }
}
