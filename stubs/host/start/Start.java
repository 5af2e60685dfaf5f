/*
 * Stand-in for Android's launcher, under Robolectric: it creates SdgApplication, starts the
 * MAIN/LAUNCHER activity and follows it into the game screen, printing each activity it passes
 * through and the game's view. The system property "calls" then stands in for the native game's
 * JNI calls into the Java bridges: "pkg.Class.method(arg, ...)" separated by ';', run in order on
 * the started game with the main looper run between them, each with its return value printed, then
 * the notifications posted and the activities started since. Arguments are split at the commas
 * outside quotes, braces and brackets and converted to the parameter types, and "\t" stands for a
 * tab; tap(title) taps a posted notification.
 * Run: mvn -q test -Dtest=Start -Dcalls='...'
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;

import com.belvatro.castleanddragon.castleanddragonDev;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The process's own standard output, so that these lines keep their place among the native ones. */
    public static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    @Test
    public void start() throws Exception {
        castleanddragonDev game = launch();
        String calls = System.getProperty("calls", "");
        boolean pushing = calls.contains("com.belvatro.sdgpushnotificationservice.");
        boolean remote = pushing || calls.contains("Upgrade") || calls.contains("Update")
                || calls.contains("GHomeHelper") || calls.contains("com.quararex.ghome");
        push.PushDispatcher dispatcher = null;
        if (remote) {
            update.UpdateServer.start();
            prepareDevice(ConnectivityManager.TYPE_WIFI);
        }
        try {
            if (pushing) {
                push.PushServer server = push.PushServer.start();
                dispatcher = new push.PushDispatcher("localhost:" + server.port());
                dispatcher.point();
                push.PushHost.service();
            }
            for (String call : split(calls, ';', Integer.MAX_VALUE)) {
                if (call.trim().isEmpty()) {
                    continue;
                }
                OUT.println("call " + call.trim());
                OUT.println("returned " + call(call.trim()));
                if (pushing) {
                    push.PushHost.deliver();
                }
                // Answers from the servers arrive later on the main thread: give them a moment.
                for (long end = System.currentTimeMillis() + (remote ? 1500 : 0); ; Thread.sleep(50)) {
                    // The main looper runs only when idled here, unlike Android's main thread,
                    // which runs all the time, so server answers are handled only by these
                    // repeated idles.
                    idle();
                    if (System.currentTimeMillis() >= end) {
                        break;
                    }
                }
                printShown();
            }
        } finally {
            if (dispatcher != null) {
                dispatcher.unpoint();
                dispatcher.stop();
                push.PushHost.stop();
            }
        }
    }

    private static final Set<Notification> shown = new HashSet<Notification>();

    /** Prints the notifications posted and the activities started since it last ran. */
    private static void printShown() {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (shown.add(n)) {
                OUT.println("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            OUT.println("started activity " + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent));
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps the posted notification with the title, as a user would: its content intent is sent. */
    public static void tap(String title) throws Exception {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            if (title.equals(String.valueOf(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                // Every notification with the title gets its intent sent, where a user taps one,
                // and the notification stays posted even if it is auto-cancel, which a tap in
                // Android's status bar would remove.
                posted.getNotification().contentIntent.send();
            }
        }
    }

    /** Starts the app as Android would and returns the game screen, created and resumed. */
    public static castleanddragonDev launch() {
        // AsyncTasks then run inline on the calling thread, whereas Android runs them on a
        // background executor.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        OUT.println("application " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent next = main;
        String name = resolve(next);
        // Each activity is followed only into the first activity it started and is left resumed,
        // not paused or stopped as Android does when the next one comes up.
        while (!name.equals(castleanddragonDev.class.getName())) {
            Activity activity = startActivity(name, next);
            next = shadowOf(activity).getNextStartedActivity();
            name = resolve(next);
        }
        castleanddragonDev game = (castleanddragonDev) startActivity(name, next);
        ViewGroup content = game.findViewById(android.R.id.content);
        OUT.println("game view " + content.getChildAt(0).getClass().getName());
        return game;
    }

    private static String resolve(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    private static Activity startActivity(String name, Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            OUT.println("activity " + name);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            OUT.println("activity " + name + (activity.isFinishing() ? " finished" : " resumed"));
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android's part of the device: its clock at the real time (Robolectric's starts at 1970), its
     * Android id, mounted external storage with free space
     * registered for StatFs, and the network: ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, TYPE_ETHERNET or -1 for none.
     */
    public static void prepareDevice(int networkType) {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The Android id is one fixed value on every run, while a real device has its own.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // StatFs for external storage reports fixed counts, 100000 blocks with 50000 free and
        // 50000 available, instead of the disk's real figures.
        ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean on = type == networkType;
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, on, on ? NetworkInfo.State.CONNECTED
                    : NetworkInfo.State.DISCONNECTED));
        }
        shadowOf(cm).setActiveNetworkInfo(networkType < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until it has nothing left to do now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Splits the text at each separator outside quotes, parentheses, braces and brackets, into at
     * most limit parts: the last part keeps the rest.
     */
    static List<String> split(String text, char separator, int limit) {
        List<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int depth = 0;
        int from = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            quoted ^= c == '"' && (i == 0 || text.charAt(i - 1) != '\\');
            depth += quoted ? 0 : "([{".indexOf(c) >= 0 ? 1 : ")]}".indexOf(c) >= 0 ? -1 : 0;
            if (c == separator && !quoted && depth == 0 && parts.size() < limit - 1) {
                parts.add(text.substring(from, i));
                from = i + 1;
            }
        }
        parts.add(text.substring(from));
        return parts;
    }

    /** Runs one "pkg.Class.method(args)" call; a method of one parameter takes the whole argument text. */
    public static Object call(String call) throws Exception {
        int open = call.indexOf('(');
        String target = call.substring(0, open);
        String args = call.substring(open + 1, call.lastIndexOf(')')).replace("\\t", "\t");
        int dot = target.lastIndexOf('.');
        Class<?> type = Class.forName(target.substring(0, dot));
        String name = target.substring(dot + 1);
        for (Method method : type.getDeclaredMethods()) {
            int count = method.getParameterCount();
            String[] parts = count == 0 || args.isEmpty() ? new String[0] : split(args, ',', count).toArray(new String[0]);
            // The first static method with the name and argument count in getDeclaredMethods order
            // is run, whereas JNI names one exact signature, so overloads with the same count
            // can't be told apart.
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && parts.length == count) {
                Object[] values = new Object[count];
                for (int i = 0; i < count; i++) {
                    values[i] = convert(count == 1 ? parts[i] : parts[i].trim(), method.getParameterTypes()[i]);
                }
                method.setAccessible(true);
                return method.invoke(null, values);
            }
        }
        throw new NoSuchMethodException(call);
    }

    private static Object convert(String text, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        } else if (type == double.class || type == Double.class) {
            return Double.parseDouble(text);
        } else if (type == float.class || type == Float.class) {
            return Float.parseFloat(text);
        } else if (type == String.class) {
            return text.equals("null") ? null : text;
        } else if (Activity.class.isAssignableFrom(type) || type == Context.class) {
            // Any Activity or Context parameter gets Cocos2dxActivity's context, never an object
            // given by the call text.
            return Cocos2dxActivity.getContext();
        }
        throw new IllegalArgumentException("no conversion to " + type.getName());
    }
}
