/*
 * Like Supplier, but get may throw the checked OXPdFaultException.
 */
package com.brarorex.device.web.hp.soap;

import com.hp.www.oxpd.helpers.OXPdFaultException;

@FunctionalInterface
public interface HpOxpSupplier<T> {
    T get() throws OXPdFaultException;
}
