/*
 * Robolectric tests of this package's logging and install helpers: AppLogger's routing,
 * FileLogger's batching, flush, size limit and failure, InstallWaiter's hand-off of an install
 * code across threads, and a ParcelableParams parcel round trip. AppLogger keeps its logger in
 * static state set through setLogger, so its test sets the logger first rather than relying on
 * what ran before. FileLogger's writes appear after the logging call returns, so the file tests
 * poll with await or sleep instead of reading the file once.
 */
package com.stone.myapplication.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InterfacesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Appends "name level message" to a list shared by all sinks, so one list shows the order in
     * which CompositeLogger reached each sink; the tag is dropped.
     */
    private static class Recording implements LogSink {
        final List<String> calls;
        final String name;

        Recording(String name, List<String> calls) {
            this.name = name;
            this.calls = calls;
        }

        public void logVerbose(String tag, String message) {
            calls.add(name + " V " + message);
        }

        public void logDebug(String tag, String message) {
            calls.add(name + " D " + message);
        }

        public void logInfo(String tag, String message) {
            calls.add(name + " I " + message);
        }

        public void logWarn(String tag, String message) {
            calls.add(name + " W " + message);
        }

        public void logError(String tag, String message) {
            calls.add(name + " E " + message);
        }

        public void logError(String tag, String message, Throwable throwable) {
            calls.add(name + " E " + message + " " + throwable.getMessage());
        }
    }

    @Test
    public void appLoggerUsesAndroidsLogThenTheSetSinkAndNullSilences() {
        AppLogger.setLogger(LoggerProvider.get());
        AppLogger.warn("to android");
        assertEquals("to android", ShadowLog.getLogsForTag("Logger").get(0).msg);
        List<String> calls = new ArrayList<String>();
        AppLogger.setLogger(new CompositeLogger(new Recording("first", calls), new Recording("second", calls)));
        AppLogger.verbose("v");
        AppLogger.error("e", new RuntimeException("boom"));
        // One verbose and one error call reach both sinks in the order given, first then second,
        // giving 2 × 2 = 4 entries with the throwable's message kept.
        assertEquals("[first V v, second V v, first E e boom, second E e boom]", calls.toString());
        // With a null logger the info message is dropped, so the count stays at 4.
        AppLogger.setLogger(null);
        AppLogger.info("dropped");
        assertEquals(4, calls.size());
    }

    /**
     * Polls every 20 ms up to 250 times, about 5 seconds, and returns the whole content once it
     * holds the text; a missing file reads as empty, and running out of tries fails the test.
     */
    private static String await(File file, String text) throws Exception {
        for (int i = 0; i < 250; i++) {
            String content = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            if (content.contains(text)) {
                return content;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not written: " + text);
    }

    @Test
    public void fileLoggerWritesInBatchesOrOnFlush() throws Exception {
        File file = new File(folder.getRoot(), "log.txt");
        FileLogger logger = new FileLogger(file, "game");
        // Thirty-one debug entries don't reach the file within 200 ms; the 32nd, logged at error
        // level, brings all of them.
        for (int i = 1; i <= 31; i++) {
            logger.logDebug("T", "entry " + i);
        }
        Thread.sleep(200);
        assertEquals(0, file.length());
        logger.logError("T", "entry 32", new IllegalStateException("bad"));
        String content = await(file, "entry 32");
        String[] lines = content.split("\n");
        // Lines read "date time.millis number/name level/tag: message", and entry 1 is the first
        // line, so the batch keeps its order.
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\d+/game D/T: entry 1"));
        assertTrue(content.contains(" E/T: entry 32\njava.lang.IllegalStateException: bad"));

        // A lone entry after the batch reaches the file because flush is called.
        logger.logInfo("T", "entry 33");
        logger.flush();
        assertTrue(await(file, "entry 33").contains(" I/T: entry 33"));
    }

    @Test
    public void fileLoggerOverwritesPastFiveMegabytes() throws Exception {
        File file = new File(folder.getRoot(), "big.txt");
        // One byte over 5 MiB (5 × 1024 × 1024 + 1 = 5242881 bytes) makes the logger replace the
        // content instead of adding to it: after one entry the file is under 1000 bytes.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(5 * 1024 * 1024 + 1);
        }
        FileLogger logger = new FileLogger(file, "game");
        logger.logWarn("T", "fresh");
        logger.flush();
        await(file, "fresh");
        assertTrue(file.length() < 1000);
    }

    @Test
    public void fileLoggerStopsWhenItsFileCannotBeMade() throws Exception {
        // The folder is missing at first, so the file can't be made; making the folder later
        // doesn't bring the logger back, so no file ever appears.
        File dir = new File(folder.getRoot(), "later");
        File file = new File(dir, "log.txt");
        FileLogger logger = new FileLogger(file, "game");
        logger.logVerbose("T", "lost");
        logger.flush();
        Thread.sleep(200);
        assertTrue(dir.mkdir());
        logger.logVerbose("T", "lost too");
        logger.flush();
        Thread.sleep(200);
        assertFalse(file.exists());
    }

    @Test
    public void installWaiterStoresTheCodeAndWakesTheWaiter() throws Exception {
        final Object lock = new Object();
        final InstallException.InstallResult result = InstallException.InstallResult.FAILED;
        final InstallWaiter waiter = new InstallWaiter(1, result, lock);
        Thread installer;
        // Starting the installer while holding the lock means it can't notify before wait has
        // released the lock, so the wake-up can't be missed; the 5 seconds only bound a hang.
        synchronized (lock) {
            installer = new Thread(() -> waiter.onInstalled("com.example", -25));
            installer.start();
            lock.wait(5000);
        }
        // onInstalled stored -25 in the result the waiter was given and logged it under the tag
        // DebugLog.
        assertEquals(-25, result.getCode());
        assertTrue(ShadowLog.getLogsForTag("DebugLog").get(0).msg.contains("-25"));
        installer.join();
    }

    @Test
    public void parcelableParamsComeBackWhole() {
        Bundle bundle = new Bundle();
        bundle.putString("package", "com.example");
        bundle.putInt("flags", 3);
        Parcel parcel = Parcel.obtain();
        // Rewinding to 0 lets CREATOR read from the start of what was written.
        new ParcelableParams(bundle).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ParcelableParams back = ParcelableParams.CREATOR.createFromParcel(parcel);
        assertEquals("com.example", back.params.getString("package"));
        assertEquals(3, back.params.getInt("flags"));
        assertEquals(2, ParcelableParams.CREATOR.newArray(2).length);
        parcel.recycle();
    }
}
