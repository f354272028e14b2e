/*
 * Stands in for the host application server: the application log, the events an administrator
 * sees (kept in memory, newest last, and written to the server log).
 */
package com.brarorex.server.lang.service;

import biz.papercut.pcng.util.Messages;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationLog {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationLog.class);

    /** An entry of the log. */
    public record Entry(Instant time, String level, String message) {
    }

    private final List<Entry> entries = new CopyOnWriteArrayList<>();

    /** Logs the message of the key (from the messages of the class's package) as an error. */
    public void logError(Class<?> messagesClass, String key, String... args) {
        String message = Messages.getString(messagesClass, key, args);
        entries.add(new Entry(Instant.now(), "ERROR", message));
        logger.error("Application log: {}", message);
    }

    public List<Entry> getEntries() {
        return List.copyOf(entries);
    }
}
