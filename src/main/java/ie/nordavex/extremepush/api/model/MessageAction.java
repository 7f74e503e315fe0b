/*
 * Holds one push button and makes it Parcelable. When built from JSON, every text field gets
 * "null" where the key is absent, because optString falls back to that text. A JSON null value
 * also yields "null" through optString's text conversion. The intent object has no such default:
 * it is a JSONObject or null. A parcel carries the intent as JSON text, which is parsed again on
 * read.
 */
package ie.nordavex.extremepush.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One button of a push. Text fields that the push leaves unset hold the text "null".
 */
public class MessageAction implements Parcelable {
    public String id;
    public String title;
    public String url;
    public String deeplink;
    /** "foreground" opens the app. */
    public String mode;
    /**
     * Stored as the push's text, like the other fields.
     */
    public String dismiss;
    /** A description of an intent to launch, or null. */
    public JSONObject intent;

    /**
     * Example: {"id":"b1","mode":"foreground"} gives id "b1" and mode "foreground", while title,
     * url, deeplink and dismiss are all the text "null".
     */
    public MessageAction(JSONObject json) {
        id = json.optString("id", "null");
        title = json.optString("title", "null");
        url = json.optString("url", "null");
        deeplink = json.optString("deeplink", "null");
        mode = json.optString("mode", "null");
        dismiss = json.optString("dismiss", "null");
        // optJSONObject returns null when the key is absent or its value is not an object.
        intent = json.optJSONObject("intent");
    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    protected MessageAction(Parcel in) {
        id = in.readString();
        title = in.readString();
        url = in.readString();
        deeplink = in.readString();
        mode = in.readString();
        dismiss = in.readString();
        // The intent arrives as JSON text, or null when none was written.
        String intentJson = in.readString();
        try {
            // Text that fails to parse leaves the intent null rather than throwing out of parcel
            // reading.
            intent = intentJson == null ? null : new JSONObject(intentJson);
        } catch (JSONException e) {
            intent = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(deeplink);
        dest.writeString(mode);
        dest.writeString(dismiss);
        // JSONObject is not Parcelable, so the intent is written as its JSON text and rebuilt on
        // read.
        dest.writeString(intent == null ? null : intent.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MessageAction> CREATOR = new Creator<MessageAction>() {
        @Override
        public MessageAction createFromParcel(Parcel in) {
            return new MessageAction(in);
        }

        @Override
        public MessageAction[] newArray(int size) {
            return new MessageAction[size];
        }
    };
}
