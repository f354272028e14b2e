/*
 * Stands in for the host application server: the host's own options of HP FutureSmart devices.
 */
package com.brarorex.server.lang.ext.device.hp;

import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum HpFutureSmartConfigOption implements ExtDeviceConfigOption {
    RESTRICTED_MULTIPLE_TXNS("restricted.multiple-txns", true);

    private final String key;
    private final boolean safeToCopy;
    private final Set<String> deviceTypes = new HashSet<>();

    HpFutureSmartConfigOption(String key, boolean safeToCopy) {
        this.key = key;
        this.safeToCopy = safeToCopy;
    }

    @Override
    public String getKey() {
        return key;
    }

    /** False for device state (not a setting), which is neither copied to other devices nor propagated. */
    @Override
    public boolean isSafeToCopy() {
        return safeToCopy;
    }

    @Override
    public boolean isNonPropagate() {
        return !safeToCopy;
    }

    @Override
    public Set<String> getDeviceTypes() {
        return deviceTypes;
    }
}
