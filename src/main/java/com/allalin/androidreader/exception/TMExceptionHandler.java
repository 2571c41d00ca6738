package com.allalin.androidreader.exception;

import com.allalin.androidreader.extra.TMLog;

/**
 * Writes an uncaught exception to the TMLog file before the previous handler ends the process.
 */
public class TMExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final String name;
    private final Thread.UncaughtExceptionHandler previous;

    private TMExceptionHandler(String name, Thread.UncaughtExceptionHandler previous) {
        this.name = name;
        this.previous = previous;
    }

    // Installed once per process; later calls keep the handler already in place.
    public static void init(String threadName) {
        TMLog.ed(TMExceptionHandler.class, "init");
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof TMExceptionHandler)) {
            // The handler found in place is kept and called after logging, so the usual crash
            // handling still follows.
            Thread.setDefaultUncaughtExceptionHandler(new TMExceptionHandler(threadName, current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        TMLog.e(TMExceptionHandler.class, "Uncaught exception (" + name + ", thread " + thread.getName() + ")", e);
        // The log is flushed before passing on, because the previous handler may end the process
        // before buffered lines are written.
        TMLog.flush();
        // With no previous handler, nothing more happens here after logging.
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
