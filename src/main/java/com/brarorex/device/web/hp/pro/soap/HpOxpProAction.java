/*
 * A single device call that may throw an OXPd fault, run by HpOxpProUtils.executeOxpdAction.
 */
package com.brarorex.device.web.hp.pro.soap;

import com.hp.www.oxpdpro.helpers.OXPdFaultException;

@FunctionalInterface
public interface HpOxpProAction {

    void run() throws OXPdFaultException;
}
