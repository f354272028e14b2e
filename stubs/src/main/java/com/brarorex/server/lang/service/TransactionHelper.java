/* Stands in for the host application server: runs work in a host transaction. The stand-in's state is in memory, so it just runs it. */
package com.brarorex.server.lang.service;

import java.util.function.Supplier;

public class TransactionHelper {

    public <T> T runInTransaction(Supplier<T> work) {
        return work.get();
    }

    public void runInTransaction(Runnable work) {
        work.run();
    }

    // --- fujifilm ---
    /** Work run in a host transaction that gives a result. */
    public interface InTxnRunnable<T> extends Supplier<T> {
    }
}
