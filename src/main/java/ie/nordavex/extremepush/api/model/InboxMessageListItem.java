package ie.nordavex.extremepush.api.model;

import org.json.JSONObject;

/**
 * One message of the inbox list, as the server sends it.
 */
public class InboxMessageListItem {
    public String id;
    public String title;
    public String text;
    public boolean read;

    /**
     * A missing key gives an empty string, or false for read.
     */
    public InboxMessageListItem(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        text = json.optString("text");
        read = json.optBoolean("read");
    }
}
