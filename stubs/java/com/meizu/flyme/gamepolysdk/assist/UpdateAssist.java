/*
 * Stand-in for the poly SDK core (a sign-in and billing aggregator): its update helper, which only
 * logs what it is given.
 */
package com.meizu.flyme.gamepolysdk.assist;

import android.content.Context;
import android.util.Log;

public class UpdateAssist {
    public UpdateAssist(Context context, Object listener, String channelId, String polyAppId) {
        Log.d("UpdateAssist", "channel " + channelId + " app " + polyAppId);
    }
}
