/*
 * Callback for an OxpdFaultExceptionCustom; its lambdas can't throw checked exceptions.
 */
package com.brarorex.device.web.hp.soap;

@FunctionalInterface
public interface HpOxpFaultHandler {
    void handle(OxpdFaultExceptionCustom e);
}
