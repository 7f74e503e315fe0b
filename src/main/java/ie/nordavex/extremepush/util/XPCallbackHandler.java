package ie.nordavex.extremepush.util;

import org.json.JSONObject;

/**
 * Handed in by the app to hear the server's reply to a request.
 */
public interface XPCallbackHandler {

    void onSuccess(JSONObject response);

    void onFailure(JSONObject response);
}
