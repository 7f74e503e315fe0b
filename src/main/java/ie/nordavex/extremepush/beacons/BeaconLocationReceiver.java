/*
 * A repeating system alarm broadcasts to this receiver about every fifteen minutes. The receiver
 * then asks the geofence checker to check on its monitoring. initJobs must be called once to
 * schedule the alarm. onReceive uses no field of this class, so it works on the instance the
 * system creates for each broadcast as well as on the shared one.
 */
package ie.nordavex.extremepush.beacons;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import ie.nordavex.extremepush.location.LocationsCheckGeofence;

/**
 * Keeps location monitoring alive in the background on Android O and later: an inexact repeating
 * alarm wakes this receiver, which restarts monitoring when it has stopped.
 */
public class BeaconLocationReceiver extends BroadcastReceiver {

    /**
     * Shared instance used to call initJobs; it is created lazily by getInstance.
     */
    private static BeaconLocationReceiver instance;

    public static BeaconLocationReceiver getInstance() {
        if (instance == null) {
            instance = new BeaconLocationReceiver();
        }
        return instance;
    }

    /**
     * The same request code and intent give the same PendingIntent each time, so calling this
     * again replaces the earlier alarm instead of adding a second one.
     */
    public void initJobs(Context context) {
        // FLAG_IMMUTABLE is enough because nothing is added to this intent when it fires.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, BeaconLocationReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so the alarm fires at the next wake after its
        // time. The first run comes about fifteen minutes after scheduling, and later runs follow
        // about every fifteen minutes, with the system free to shift them.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pIntent);
    }

    /**
     * Runs on each alarm broadcast and ignores the intent's contents.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        LocationsCheckGeofence.getInstance().checkOnProcess();
    }
}
