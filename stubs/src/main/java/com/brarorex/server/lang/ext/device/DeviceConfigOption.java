/* Stands in for the host application server: a configuration option declared at run time (by a remote device type). */
package com.brarorex.server.lang.ext.device;

import java.util.Set;

public final class DeviceConfigOption implements ExtDeviceConfigOption {

    private final String key;
    private final boolean safeToCopy;
    private final boolean safeToPropagate;

    public DeviceConfigOption(String key, boolean safeToCopy, boolean safeToPropagate) {
        this.key = key;
        this.safeToCopy = safeToCopy;
        this.safeToPropagate = safeToPropagate;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean isSafeToCopy() {
        return safeToCopy;
    }

    @Override
    public boolean isNonPropagate() {
        return !safeToPropagate;
    }

    @Override
    public Set<String> getDeviceTypes() {
        return Set.of();
    }
}
