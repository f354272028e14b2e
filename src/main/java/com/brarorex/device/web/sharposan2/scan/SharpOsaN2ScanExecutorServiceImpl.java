/*
 * Hands scan work to an executor owned by the current HTTP session, so the work runs off the
 * calling thread; Spring creates the executor when it sets up the session's bean and shuts it down
 * when the session ends.
 */
package com.brarorex.device.web.sharposan2.scan;

import biz.papercut.pcng.util.concurrent.Threads;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.ExecutorService;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The class-based scoped proxy lets longer-lived beans hold this service while each call reaches
 * the current session's instance.
 */
@Service
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SharpOsaN2ScanExecutorServiceImpl implements SharpOsaN2ScanExecutorService {
    private ExecutorService executor;

    @PostConstruct
    public void initializeExecutor() {
        this.executor = Threads.single("sharp-osa-n2-scan");
    }

    @PreDestroy
    public void shutDownExecutor() {
        // Tasks already queued still run, but later execute calls are rejected.
        executor.shutdown();
    }

    @Override
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
