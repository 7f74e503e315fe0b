/*
 * Stand-in for the Mono/Xamarin runtime (a host that can't be had here). Activate would create the
 * managed object behind a Java peer; here it records the activation, since the managed code is
 * absent.
 */
package mono.android;

import java.util.ArrayList;
import java.util.List;

public final class TypeManager {

    /** One activation: the managed type, its constructor signature, the peer and the arguments. */
    public static final class Activation {
        public final String managedType;
        public final String signature;
        public final Object peer;
        public final Object[] arguments;

        Activation(String managedType, String signature, Object peer, Object[] arguments) {
            this.managedType = managedType;
            this.signature = signature;
            this.peer = peer;
            this.arguments = arguments;
        }
    }

    public static final List<Activation> activations = new ArrayList<>();

    private TypeManager() {
    }

    public static void Activate(String managedType, String signature, Object peer, Object[] arguments) {
        activations.add(new Activation(managedType, signature, peer, arguments));
    }
}
