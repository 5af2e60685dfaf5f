/*
 * Reads back the native calls recorded as lines in the file named by the COCOS2DCPP_CALLS
 * environment variable. Tests call clear() before acting, then lines() or last() to check what was
 * passed down.
 */
package com.belvatro;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** What reached the native game stand-in: the lines of the COCOS2DCPP_CALLS file. */
public class NativeCalls {
    private static File file() {
        return new File(System.getenv("COCOS2DCPP_CALLS"));
    }

    public static void clear() {
        file().delete();
    }

    /** The lines so far, after the main looper has run what it has to do now. */
    public static List<String> lines() throws IOException {
        // Idling first runs main-looper tasks, so their calls are in the file before it is read. A
        // missing file, as after clear(), reads as no lines.
        start.Start.idle();
        return file().exists() ? Files.readAllLines(file().toPath(), StandardCharsets.UTF_8)
                : Collections.<String>emptyList();
    }

    /** The last line, or null when there is none. */
    public static String last() throws IOException {
        List<String> lines = lines();
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }
}
