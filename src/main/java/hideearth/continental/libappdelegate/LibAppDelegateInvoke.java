/*
 * Flattens the launching intent into two strings and passes them to native code.
 */
package hideearth.continental.libappdelegate;

import android.content.Intent;
import android.os.Bundle;

import java.util.TreeSet;

/**
 * Hands the launching intent to the game: its URI ("" without one) and its extras as
 * tab-separated key=value fields.
 */
public class LibAppDelegateInvoke
{
	public static void appLaunchingWithOptions(Intent intent)
	{
		// A null intent, or one with no data, gives native code an empty URI rather than null.
		String uri = intent == null || intent.getDataString() == null ? "" : intent.getDataString();
		StringBuilder extras = new StringBuilder();
		Bundle bundle = intent == null ? null : intent.getExtras();
		if (bundle != null) {
			// Keys are sorted through a TreeSet so the order is stable, e.g. extras {b=2, a=1}
			// become "a=1\tb=2".
			for (String key : new TreeSet<String>(bundle.keySet())) {
				// The tab goes in front of every field except the first; a null value prints as
				// "null", and other values print through toString.
				extras.append(extras.length() == 0 ? "" : "\t").append(key).append('=').append(bundle.get(key));
			}
		}
		nativeAppLaunchingWithOptions(uri, extras.toString());
	}

	private static native void nativeAppLaunchingWithOptions(String uri, String extras);
}
