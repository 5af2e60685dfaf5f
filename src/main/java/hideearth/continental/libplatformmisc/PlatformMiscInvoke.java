/*
 * Static bridge that forwards the push registration id unchanged to a native method.
 */
package hideearth.continental.libplatformmisc;

/**
 * Hands platform values to the game.
 */
public class PlatformMiscInvoke
{
	public static void setRemoteNotificationRegistrationID(String regid)
	{
		nativeSetRemoteNotificationRegistrationID(regid);
	}

	private static native void nativeSetRemoteNotificationRegistrationID(String regid);
}
