/*
 * Lets a lambda return a value from an OXPd call that may fault.
 */
package com.brarorex.device.web.hp.soap;

import com.hp.www.oxpd.helpers.OXPdFaultException;

@FunctionalInterface
public interface HpOxpdSupplier<T> {
    T get() throws OXPdFaultException;
}
