/*
 * Callback that receives an OXPdFaultException caught by HpOxpdUtils.executeOxpdAction instead of
 * rethrowing it.
 */
package com.brarorex.device.web.hp.soap;

import com.hp.www.oxpd.helpers.OXPdFaultException;

@FunctionalInterface
public interface HpOxpdFaultHandler {
    void handle(OXPdFaultException ex);
}
