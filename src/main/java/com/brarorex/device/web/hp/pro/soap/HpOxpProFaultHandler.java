/*
 * Receives the fault from a failed OXPd action as OxpdProFaultExceptionCustom and decides whether
 * to throw or swallow it.
 */
package com.brarorex.device.web.hp.pro.soap;

@FunctionalInterface
public interface HpOxpProFaultHandler {

    void handle(OxpdProFaultExceptionCustom e);
}
