/*
 * Stands in for the host application server: the options of the host's first Ricoh SmartSDK device types
 * (namespace "ricoh").
 */
package biz.papercut.pcng.ext.device.ricoh;

import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum RicohSmartSdkConfigOption implements ExtDeviceConfigOption {
    ACCENT_COLOR("accent-color", true),
    COPY_OVERRUN_OFFSET_PAGES("copy.overrun-offset-pages", true),
    GENERATION("generation", true),
    PRIMARY_COLOR("primary-color", true),
    SCAN_HIGH_COMPRESSION_PDF_COLOR_COMPRESSION_METHOD("scan.high-compression-pdf.color.compression-method", true),
    SCAN_UPLOAD_ASYNC_DISABLED("scan.upload.async-disabled", true),
    SCAN_UPLOAD_CONCURRENT_LIMIT("scan.upload.concurrent-limit", true),
    USE_DEVICE_FUNCTIONS_TIMEOUT_SECS("use-device-functions.timeout.secs", true);

    private final String key;
    private final boolean safeToCopy;
    private final Set<String> deviceTypes = new HashSet<>();

    RicohSmartSdkConfigOption(String key, boolean safeToCopy) {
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
