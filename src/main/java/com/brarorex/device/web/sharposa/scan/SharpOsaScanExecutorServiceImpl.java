/*
 * Runs Sharp scan tasks off the calling thread on an executor owned by the current HTTP session.
 * Spring creates one instance per session behind a class-based proxy, so every injection point
 * forwards execute to the calling session's own instance and executor.
 */
package com.brarorex.device.web.sharposa.scan;

import biz.papercut.pcng.util.concurrent.Threads;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.ExecutorService;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Provides a session-scoped single-threaded {@link ExecutorService} to execute scan jobs asynchronously.
 */
@Service
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SharpOsaScanExecutorServiceImpl implements SharpOsaScanExecutorService {

    private ExecutorService executor;

    /**
     * Runs once after Spring builds the instance; until then executor is null, so execute must not
     * be reached earlier.
     */
    @PostConstruct
    public void initializeExecutor() {
        executor = Threads.single("sharp-osa-scan");
    }


    /**
     * Runs when the session ends; shutdown lets queued tasks finish but makes the executor refuse
     * new ones.
     */
    @PreDestroy
    public void shutDownExecutor() {
        executor.shutdown();
    }


    @Override
    public void execute(final Runnable task) {
        this.executor.execute(task);
    }
}
