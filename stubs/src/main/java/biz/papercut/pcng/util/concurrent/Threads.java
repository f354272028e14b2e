/*
 * Stands in for the host application server: its thread factory helpers, with the members the
 * program calls. Threads are named after the caller's name and are daemon threads.
 */
package biz.papercut.pcng.util.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Threads {

    private Threads() {
    }

    /** An executor with one thread named after the given name. */
    public static ExecutorService single(String name) {
        AtomicInteger count = new AtomicInteger();
        return Executors.newSingleThreadExecutor(runnable -> unstarted(name + "-" + count.incrementAndGet(), runnable));
    }

    /** A daemon thread of the given name, not started. */
    public static Thread unstarted(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
