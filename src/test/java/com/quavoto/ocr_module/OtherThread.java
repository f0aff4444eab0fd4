package com.quavoto.ocr_module;

/** A second caller of a front end, on a thread of its own. */
public final class OtherThread {
    private OtherThread() {
    }

    /** Whether the call has finished within a minute, rather than waiting on a lock that nobody frees. */
    public static boolean finishes(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.setDaemon(true);
        thread.start();
        thread.join(60_000);
        return !thread.isAlive();
    }
}
