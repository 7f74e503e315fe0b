package ie.nordavex.extremepush.util;

/**
 * Doubles the delay with each retry: timeout, 2 x timeout, 4 x timeout, ...
 */
public class ExponentialDelay implements ReconnectDelay {

    @Override
    public long getDelay(Long timeout, int iteration) {
        // A timeout of 5000 at iteration 2 gives 20000. A null timeout throws when it is unboxed.
        return timeout * (1L << iteration);
    }
}
