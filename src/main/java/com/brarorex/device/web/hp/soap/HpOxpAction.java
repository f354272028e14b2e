/*
 * Lets a no-result lambda throw the checked OXPdFaultException.
 */
package com.brarorex.device.web.hp.soap;

import com.hp.www.oxpd.helpers.OXPdFaultException;

@FunctionalInterface
public interface HpOxpAction {
    void run() throws OXPdFaultException;
}
