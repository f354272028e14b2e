/* Stands in for the host application server: a configuration option that a device type declares. */
package com.brarorex.server.lang.ext.device;

import java.util.Set;

public interface ExtDeviceConfigOption {

    String getKey();

    boolean isSafeToCopy();

    boolean isNonPropagate();

    /** The device types the option is limited to; empty for all. */
    Set<String> getDeviceTypes();
}
