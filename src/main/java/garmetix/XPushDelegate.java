/*
 * Java peer for a managed .NET class registered with the Mono Android runtime. Its method table is
 * empty, so no Java method is forwarded to managed code, and refList keeps objects added by the
 * runtime reachable.
 */
package garmetix;

public class XPushDelegate
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Examiner.App.Droid.Infrastructure.PushNotifications.XPushDelegate, Examiner.App.Android", XPushDelegate.class, __md_methods);
	}


	public XPushDelegate ()
	{
		super ();
		// Only direct instances, not subclasses, activate the managed counterpart here.
		if (getClass () == XPushDelegate.class)
			mono.android.TypeManager.Activate ("Examiner.App.Droid.Infrastructure.PushNotifications.XPushDelegate, Examiner.App.Android", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
