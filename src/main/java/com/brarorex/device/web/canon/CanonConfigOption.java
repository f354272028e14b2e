/*
 * Defines the Canon-only configuration options, each with a key and a copy flag. The non-propagate
 * flag is always the inverse of that copy flag, and each option's device-type set starts empty.
 * CanonDeviceTypeRegistration lists these options next to the common ones, and CanonExtDevice
 * prefixes their keys with ext-device.canon.
 */
package com.brarorex.device.web.canon;

import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum CanonConfigOption implements ExtDeviceConfigOption{

    CARD_READER_IDS("card-reader-ids", true),
    EMBEDDED_VERSION("embedded.version", false),
    MESSAGE_TIMEOUT_SECS("message-timeout.secs", true),
    TIMEOUT_COMPLETE_SCAN_JOB_SCREEN_SECS("timeout.complete-scan-job-screen.secs", true);

    private final String key;
    private final boolean safeToCopy;
    private final boolean nonPropagate;
    private final Set<String> deviceTypes;

    CanonConfigOption(final String key, final boolean safeToCopy){
        this.key = key;
        this.safeToCopy = safeToCopy;
        // Derived rather than passed in, so EMBEDDED_VERSION, the only option with safeToCopy
        // false, is the only one that does not propagate.
        this.nonPropagate = !safeToCopy;
        this.deviceTypes = new HashSet<>();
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
        return nonPropagate;
    }

    @Override
    public Set<String> getDeviceTypes() {
        // Returns the set held in the field itself; enum constants are singletons, so every caller
        // sees the same set for a given option.
        return deviceTypes;
    }

}
