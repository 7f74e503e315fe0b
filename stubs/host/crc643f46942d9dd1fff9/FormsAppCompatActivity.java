/*
 * Stand-in for the Java peer that Xamarin.Forms generates for its FormsAppCompatActivity (part of
 * the Mono/Xamarin host, which can't be had here): a plain Activity with the two constructors that
 * quaranex.MainActivity calls.
 */
package crc643f46942d9dd1fff9;

import android.app.Activity;

public class FormsAppCompatActivity extends Activity {

    public FormsAppCompatActivity() {
        super();
    }

    /** The managed side would use the content layout id; this stand-in has no managed side. */
    public FormsAppCompatActivity(int contentLayoutId) {
        super();
    }
}
