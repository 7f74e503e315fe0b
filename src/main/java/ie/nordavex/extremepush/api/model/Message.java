/*
 * Holds one push as a Parcelable, so it can travel inside intents and bundles. The parcel
 * constructor reads the fields in exactly the order that writeToParcel writes them, and the two
 * must change together. The data map and the actions list are created empty, so neither is ever
 * null.
 */
package ie.nordavex.extremepush.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One push message. The id is numeric text and is also the notification id.
 */
public class Message implements Parcelable {
    public String id;
    public String text;
    public String url;
    public String deeplink;
    public String icon;
    public String picture;
    /** Every key of the push's data. */
    public Map<String, String> data = new HashMap<>();
    /**
     * Filled from the push's "actions" JSON; it stays empty when the push has no buttons.
     */
    public ArrayList<MessageAction> actions = new ArrayList<>();

    public Message() {
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; any change of order in one place
     * without the other mixes up the fields.
     */
    protected Message(Parcel in) {
        id = in.readString();
        text = in.readString();
        url = in.readString();
        deeplink = in.readString();
        icon = in.readString();
        picture = in.readString();
        // Reads into the map created by the field initializer, which runs before this constructor
        // body.
        in.readMap(data, String.class.getClassLoader());
        // Buttons are restored through MessageAction.CREATOR, which matches the writeTypedList
        // call in writeToParcel.
        in.readTypedList(actions, MessageAction.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(text);
        dest.writeString(url);
        dest.writeString(deeplink);
        dest.writeString(icon);
        dest.writeString(picture);
        dest.writeMap(data);
        dest.writeTypedList(actions);
    }

    /**
     * 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild Message objects from a parcel.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
