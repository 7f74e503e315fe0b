package ie.nordavex.extremepush.api.model;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Posted on the bus when the inbox badge changes; an empty activity reference signals an error.
 */
public class InboxBadge {
    /**
     * Weak, so the posted event does not keep the activity alive.
     */
    public final WeakReference<Activity> activityHolder;

    public InboxBadge(WeakReference<Activity> activityHolder) {
        this.activityHolder = activityHolder;
    }
}
