/*
 * Keeps one process-wide Android context in a static field; each SetMqttContext call replaces the
 * previous one.
 */
package org.eclipse.paho.client.mqttv3;

import android.content.Context;

/**
 * The project's addition to Paho's package: the Android context the push connection runs in.
 */
public class MqttUtility {
	private static Context s_context;

	public static void SetMqttContext(Context context) {
		s_context = context;
	}
}
