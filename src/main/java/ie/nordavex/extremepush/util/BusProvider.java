package ie.nordavex.extremepush.util;

import com.squareup.otto.Bus;

/**
 * The one bus on which the SDK hands its results to the app.
 */
public class BusProvider {

    /**
     * Otto's default bus enforces the main thread, so post, register and unregister from there.
     */
    private static final Bus BUS = new Bus();

    public static Bus getBus() {
        return BUS;
    }
}
