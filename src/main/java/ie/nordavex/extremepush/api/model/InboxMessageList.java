package ie.nordavex.extremepush.api.model;

import java.util.ArrayList;

/**
 * Posted on the bus with the inbox list; a null list signals an error.
 */
public class InboxMessageList {
    /**
     * Null means error; an empty list is an inbox with no messages.
     */
    public final ArrayList<InboxMessageListItem> messages;

    public InboxMessageList(ArrayList<InboxMessageListItem> messages) {
        this.messages = messages;
    }
}
