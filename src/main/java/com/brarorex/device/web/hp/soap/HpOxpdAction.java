/*
 * Lets a lambda run an OXPd call that may throw OXPdFaultException.
 */
package com.brarorex.device.web.hp.soap;

import com.hp.www.oxpd.helpers.OXPdFaultException;

@FunctionalInterface
public interface HpOxpdAction {
    void run() throws OXPdFaultException;
}
