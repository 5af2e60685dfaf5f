/*
 * Writes log lines to a file in batches, off the caller's thread. Each level call queues a LogTask
 * on a single-thread executor; the task checks or creates the file, adds the entry to pendingLogs,
 * and either schedules one delayed flush through a main-looper handler or, at the batch limit,
 * writes at once. The delayed flush comes back to the executor as a FileWriteTask, so the queue is
 * only touched on that one thread. Any file problem sets enabled to false.
 */
package com.stone.myapplication.interfaces;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileLogger implements LogSink {
    private static class LogEntry {
        private String tag;
        private String level;
        /**
         * Set when the entry is built, which happens on the calling thread inside the level
         * methods, so the written time is the time of the call, not of the write.
         */
        private long timestamp = System.currentTimeMillis();
        private String message;
        private Throwable throwable;

        LogEntry(String level, String tag, String message, Throwable throwable) {
            this.level = level;
            this.tag = tag;
            this.message = message;
            this.throwable = throwable;
        }
    }

    private static class FlushHandler extends Handler {
        /**
         * Held weakly so a pending delayed message does not keep the logger reachable; if it has
         * been collected, the message does nothing.
         */
        private WeakReference<FileLogger> logRef;

        FlushHandler(FileLogger log) {
            super(Looper.getMainLooper());
            logRef = new WeakReference<>(log);
        }

        @Override
        public void handleMessage(Message msg) {
            FileLogger fileLog = logRef.get();
            if (fileLog != null) {
                fileLog.flush();
            }
        }
    }

    private class FileWriteTask implements Runnable {

        @Override
        public void run() {
            if (pendingLogs.size() == 0) return;

            PrintWriter writer = null;
            try {
                // Once the file is larger than maxFileSize the stream opens without append, which
                // truncates it and starts the file again with this batch; at exactly the limit it
                // still appends.
                boolean append = logFile.length() <= maxFileSize;
                FileOutputStream fos = new FileOutputStream(logFile, append);
                writer = new PrintWriter(fos);
                SimpleDateFormat logSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

                int size = pendingLogs.size();
                for (int i = 0; i < size; ++i) {
                    LogEntry log = pendingLogs.get(i);
                    String date = logSdf.format(new Date(log.timestamp));
                    String message = date + " " + android.os.Process.myPid() + "/" + processName + " " + log.level + "/" + log.tag + ": " + log.message;
                    writer.write(message);
                    writer.write("\n");
                    if (log.throwable != null) {
                        log.throwable.printStackTrace(writer);
                    }
                    writer.flush();
                }
                pendingLogs.clear();
            } catch (Exception e) {
                // A failed write turns logging off, as a file that can't be reached does; pending
                // entries are kept.
                enabled = false;
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }
    }

    private class LogTask implements Runnable {
        private LogEntry entry;

        LogTask(String level, String tag, String message, Throwable throwable) {
            entry = new LogEntry(level, tag, message, throwable);
        }

        @Override
        public void run() {
            if (logFile == null) {
                enabled = false;
                return;
            }

            if (logFile.exists() && !logFile.isFile()) {
                enabled = false;
                return;
            }
            try {
                if (!logFile.exists() && !logFile.createNewFile()) {
                    enabled = false;
                    return;
                }
            } catch (Exception e){
                enabled = false;
                return;
            }

            pendingLogs.add(entry);
            // hasMessages keeps at most one delayed flush pending, so with maxBatchSize 32,
            // entries one to thirty-one share the timer set by the first, and if it has not fired,
            // the 32nd cancels it and writes all 32 here.
            if (pendingLogs.size() < maxBatchSize) {
                if (flushHandler == null) {
                    flushHandler = new FlushHandler(FileLogger.this);
                }
                if (!flushHandler.hasMessages(1)) {
                    Message msg = flushHandler.obtainMessage(1);
                    flushHandler.sendMessageDelayed(msg, flushDelayMillis);
                }
            } else {
                if (flushHandler != null) {
                    flushHandler.removeMessages(1);
                }
                // Called directly rather than submitted, so the batch is written inside this task,
                // before any later queued task runs.
                new FileWriteTask().run();
            }
        }
    }

    /**
     * Each FileLogger keeps its own queue and flush handler.
     */
    private LinkedList<LogEntry> pendingLogs = new LinkedList<>();
    private Handler flushHandler;
    private File logFile;
    /**
     * 5 MB, that is 5,242,880 bytes, the size past which the next write starts the file over.
     */
    private long maxFileSize = 5 * 1024 * 1024;
    private int maxBatchSize = 32;
    private long flushDelayMillis = 60 * 1000;
    private boolean enabled = true;
    private String processName;
    private ExecutorService executor;

    public FileLogger(File logFile, String processName) {
        this.logFile = logFile;
        this.processName = processName;
        // One worker with an unbounded queue runs tasks one at a time in submission order, which
        // lets pendingLogs be a plain LinkedList and keeps entries in call order.
        executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Queued behind any LogTasks already submitted, so it writes their entries too; the handler
     * calls this when its delay runs out.
     */
    public void flush() {
        executor.execute(new FileWriteTask());
    }

    @Override
    public void logVerbose(String tag, String message) {
        // Checked on the caller's thread; nothing in this class sets it back to true, so once off,
        // later calls are dropped, though tasks already queued still run.
        if (!enabled) return;
        executor.execute(new LogTask("V", tag, message, null));
    }

    @Override
    public void logDebug(String tag, String message) {
        if (!enabled) return;
        executor.execute(new LogTask("D", tag, message, null));
    }

    @Override
    public void logInfo(String tag, String message) {
        if (!enabled) return;
        executor.execute(new LogTask("I", tag, message, null));
    }

    @Override
    public void logWarn(String tag, String message) {
        if (!enabled) return;
        executor.execute(new LogTask("W", tag, message, null));
    }

    @Override
    public void logError(String tag, String message) {
        if (!enabled) return;
        executor.execute(new LogTask("E", tag, message, null));
    }

    @Override
    public void logError(String tag, String message, Throwable throwable) {
        if (!enabled) return;
        executor.execute(new LogTask("E", tag, message, throwable));
    }
}
