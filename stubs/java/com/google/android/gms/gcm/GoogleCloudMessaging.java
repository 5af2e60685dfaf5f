/*
 * Stand-in for GCM's client (Google's messaging service can't be had here): register() gives the
 * registration id of the first sender id on this device, made from the sender id and the device's
 * Android id, so the same sender on the same device always gets the same id. Like the service, it
 * fails with an IOException when there is no sender id or no connected network.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new client on each call, where GCM's own getInstance returns one shared instance.
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only the first sender id counts; GCM registers all of them.
        return UUID.nameUUIDFromBytes((senderIds[0] + ":" + device).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
