package ie.nordavex.extremepush.util;

/**
 * The base timeout and the retry count give milliseconds. ExponentialDelay returns timeout itself
 * at iteration 0.
 */
public interface ReconnectDelay {

    /**
     * @return the delay in milliseconds before retry number iteration
     */
    long getDelay(Long timeout, int iteration);
}
