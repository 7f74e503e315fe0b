/*
 * Stand-in for the Mono/Xamarin runtime (a host that can't be had here): the interface that every
 * Java peer of a managed object implements, so the runtime's garbage collector can ask it to keep
 * or drop references.
 */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
