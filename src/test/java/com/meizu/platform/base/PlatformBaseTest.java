/*
 * Checks two base helpers under Robolectric. The first is a reference-counted resource that runs
 * its init hook only on the first acquire and its destroy hook only when releases bring the count
 * back to zero. The second is a broadcast receiver that hands the received intent to handleReceive
 * on a thread other than the main looper.
 */
package com.meizu.platform.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformBaseTest {
    @Test
    public void refCountedResourceInitsOnFirstAcquireAndDestroysAtZero() {
        final List<String> events = new ArrayList<String>();
        // The hooks read value, so the log shows which argument is stored: the second acquire("b")
        // must not replace "a" while the count is above zero.
        RefCountedResource<String> resource = new RefCountedResource<String>("res") {
            @Override
            protected void onInit() {
                events.add("init " + value);
            }

            @Override
            protected void onDestroy() {
                events.add("destroy " + value);
            }
        };
        resource.acquire("a");
        resource.acquire("b");
        // The count goes 1, 2 and back to 1 here, so only the first init has fired.
        resource.release();
        assertEquals("[init a]", events.toString());
        resource.release();
        // The count reached zero and destroyed "a", so this acquire starts over and initialises
        // with the new argument "c".
        resource.acquire("c");
        assertEquals("[init a, destroy a, init c]", events.toString());
    }

    @Test
    public void workReceiverRunsTheWorkOffTheCallersThread() throws Exception {
        // The latch lets the test wait up to five seconds for the background work, because
        // onReceive returning does not mean handleReceive has run.
        final CountDownLatch done = new CountDownLatch(1);
        final List<Object> seen = new ArrayList<Object>();
        Intent intent = new Intent("work");
        new WorkReceiver() {
            @Override
            public void handleReceive(Context context, Intent received) {
                seen.add(received);
                seen.add(Looper.myLooper() == Looper.getMainLooper());
                done.countDown();
            }
        }.onReceive(RuntimeEnvironment.getApplication(), intent);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(intent, seen.get(0));
        // false means handleReceive ran on a thread whose looper is not the main one.
        assertEquals(false, seen.get(1));
    }
}
