package ie.nordavex.extremepush.api.model;

/**
 * Posted on the bus with the inbox HTML; null HTML signals an error.
 */
public class InboxMessage {
    /**
     * Null means error, so test for null, not for emptiness.
     */
    public final String html;

    public InboxMessage(String html) {
        this.html = html;
    }
}
