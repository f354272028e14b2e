/*
 * Stands in for the host application server: a holder of a class's logger that the host can
 * swap (a test replaces the logger it hands out).
 */
package biz.papercut.pcng.util;

import org.slf4j.Logger;

public class LoggerSupplier {

    private volatile Logger logger;

    public LoggerSupplier(Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(LoggerSupplier supplier) {
        return supplier.logger;
    }
}
