/*
 * Checks how the app's Java peers work with the Mono runtime classes. Constructing MainActivity
 * registers its native callbacks under the managed activity type through Runtime.register. Each
 * constructor of MainActivity or XPushDelegate then records one TypeManager activation holding its
 * constructor signature, peer and arguments.
 */
package quaranex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import garmetix.XPushDelegate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XamarinPeersTest {

    private static final String ACTIVITY_TYPE = "Examiner.App.Droid.IrishExaminer.MainActivity, Examiner.App.Android.IrishExaminer";
    private static final String DELEGATE_TYPE = "Examiner.App.Droid.Infrastructure.PushNotifications.XPushDelegate, Examiner.App.Android";

    @Test
    public void peersRegisterTheirNativesAndActivateTheirManagedTypeOnce() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("quaranex.app");
        // The activations list is static and only grows, so this test counts from its size at the
        // start.
        int before = TypeManager.activations.size();
        // get() only constructs the activity without running onCreate, so this is the no-argument
        // constructor, which is recorded with an empty signature.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).get();
        MainActivity withLayout = new MainActivity(7);
        XPushDelegate delegate = new XPushDelegate();
        // The expected count of three shows that this anonymous subclass records no activation.
        new MainActivity() { };

        List<String> bound = new ArrayList<>();
        // Runtime.register maps each "name:signature:getter" line to a declared native with that
        // JNI signature and otherwise throws NoSuchMethodError, so the list follows the order of
        // the registration string.
        for (Method method : Runtime.registered.get(ACTIVITY_TYPE)) {
            bound.add(method.getName());
        }
        assertEquals(List.of("n_onCreate", "n_onActivityResult", "n_onRequestPermissionsResult", "n_onNewIntent",
                "n_onResume"), bound);
        // An empty method string splits into one empty line, which register skips, leaving zero
        // methods.
        assertEquals(0, Runtime.registered.get(DELEGATE_TYPE).size());

        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(before + 3, TypeManager.activations.size());
        TypeManager.Activation first = TypeManager.activations.get(before);
        assertSame(activity, first.peer);
        assertEquals("", first.signature);
        TypeManager.Activation second = TypeManager.activations.get(before + 1);
        assertSame(withLayout, second.peer);
        // The int constructor called with 7 is recorded with the managed Int32 signature and the
        // arguments {7}.
        assertEquals("System.Int32, mscorlib", second.signature);
        assertArrayEquals(new Object[] {7}, second.arguments);
        assertEquals(DELEGATE_TYPE, TypeManager.activations.get(before + 2).managedType);
        assertSame(delegate, TypeManager.activations.get(before + 2).peer);
    }
}
