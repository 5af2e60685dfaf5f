/*
 * Android's part for the push service under Robolectric (tests and the start): one running
 * GPushService, created on first use, whose binder answers bindService; deliver() hands it the
 * intents that startService recorded for it, as Android would.
 */
package push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.belvatro.sdgpushnotificationservice.GPushService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class PushHost {
    public static final String ACTION = "com.belvatro.sdgpushnotificationservice.ISDGPushService";
    private static ServiceController<GPushService> service;
    private static int startId;

    /** The running push service, created (and bound for bindService) when none runs. */
    public static GPushService service() {
        if (service == null) {
            Application app = RuntimeEnvironment.getApplication();
            service = Robolectric.buildService(GPushService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPushService.class),
                    service.get().onBind(new Intent(ACTION)));
        }
        return service.get();
    }

    /** Starts the push service with the intent. */
    public static void start(Intent intent) {
        service();
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Hands the push service every intent that startService recorded for it; returns how many. */
    public static int deliver() {
        int count = 0;
        Application app = RuntimeEnvironment.getApplication();
        // Intents for other services are taken from the queue and dropped, and the push ones run
        // only when deliver is called, whereas Android starts every started service by itself.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            boolean push = ACTION.equals(intent.getAction()) || intent.getComponent() != null
                    && GPushService.class.getName().equals(intent.getComponent().getClassName());
            if (push) {
                start(intent);
                count++;
            }
        }
        return count;
    }

    /** Stops the push service: it disconnects from the push server. */
    public static void stop() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }
}
