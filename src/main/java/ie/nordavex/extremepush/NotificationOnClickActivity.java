package ie.nordavex.extremepush;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on a push or one of its buttons: opens what the tap asks for, then closes.
 */
public class NotificationOnClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null intent means the tap opens nothing; finish() runs in both cases, so this screen
        // closes at once.
        Intent intent = new NotificationOnClickHandler().handleNotificationClick(this, getIntent());
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }
}
