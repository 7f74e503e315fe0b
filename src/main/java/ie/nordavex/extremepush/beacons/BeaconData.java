package ie.nordavex.extremepush.beacons;

/**
 * One iBeacon as it is reported to the server.
 */
public class BeaconData {
    public String uuid;
    public int major;
    public int minor;

    /**
     * No checks: the values are stored and reported as passed.
     */
    public BeaconData(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }
}
