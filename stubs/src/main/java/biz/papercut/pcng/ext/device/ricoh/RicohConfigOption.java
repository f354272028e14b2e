/*
 * Stands in for the host application server: the options of the host's first Ricoh device types (namespace
 * "ricoh"), as the upgrade to the second generation finds them.
 */
package biz.papercut.pcng.ext.device.ricoh;

import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum RicohConfigOption implements ExtDeviceConfigOption {
    DEVICE_FUNCTIONS_LABEL("device-functions.label", true),
    ICE_LOG_JOBS("ice.log-jobs", true),
    ICE_UNKNOWN_USERNAME("ice.unknown-username", true),
    ICE_JOBS_INCOMPLETE_LIST("ice.jobs.incomplete-list", true),
    ICE_JOBS_TIMESTAMP("ice.jobs.timestamp", true),
    INSTALL_IGNORE_DEVICE_GENERATION("install-ignore-device-generation", true),
    PERMISSION_PRODUCT_IDS("permission.product-ids", true),
    SNMP_COMMUNITY("snmp.community", true);

    private final String key;
    private final boolean safeToCopy;
    private final Set<String> deviceTypes = new HashSet<>();

    RicohConfigOption(String key, boolean safeToCopy) {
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
