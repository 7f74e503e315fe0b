package ie.nordavex.extremepush.config;

/**
 * Fixed settings for connecting to the server.
 */
public class ConnectionConfig {

    /** Base delay before the first retry, in milliseconds. */
    public static final Long SERVER_CONNECTION_TIMEOUT = 5000L;

    public static final int SERVER_CONNECTION_RETRIES = 3;
}
