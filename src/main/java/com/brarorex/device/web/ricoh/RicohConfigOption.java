/*
 * Enumerates Ricoh-specific device config options, each with its key string and flags for copying
 * and propagation. Every constant uses the two-argument constructor, which makes propagation
 * follow the copy flag. So each option is either both copyable and propagating or neither, and
 * only INSTALLED_BINARY_VERSION is neither.
 */
package com.brarorex.device.web.ricoh;

import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum RicohConfigOption implements ExtDeviceConfigOption {
    CARD_READER_ALLOW_SLEEP("card-reader.allow-sleep", true),
    AAA_AUTHENTICATION_ENABLED("aaa.enabled", true),
    SCAN_HIGH_COMPRESSION_PDF_COLOR_COMPRESSION_LEVEL("scan.high-compression-pdf.color.compression-level", true),
    SCAN_HIGH_COMPRESSION_PDF_IMAGE_QUALITY_PRIORITY("scan.high-compression-pdf.image-quality-priority", true),
    SCAN_EDGE_ERASE_ENABLED("scan.edge-erase-enabled", true),
    SCAN_EDGE_ERASE_VALUE_MILLIMETERS("scan.edge-erase-millimeters", true),
    SCAN_COLOR_COMPRESSION_LEVEL("scan.color.compression-level", true),
    USE_NUMERIC_INPUT_FOR_ACCOUNT_CODE("use-numeric-input-for-account-code", true),
    SOFT_KEYBOARD_USERNAME_OPTIMIZE_FOR_EMAIL_ADDRESS("soft-keyboard.username.optimize-for-email-address", true),
    INSTALL_IGNORE_DEVICE_GENERATION("install-ignore-device-generation", true),
    INSTALL_FORCE_SP_MODE_SETUP("install-force-sp-mode-setup", true),
    COPY_OVERRUN_OFFSET_PAGES("copy.overrun-offset-pages", true),
    /**
     * Not safe to copy, which through the two-argument constructor also makes isNonPropagate
     * return true.
     */
    INSTALLED_BINARY_VERSION("installed-binary-version", false);

    private final String key;
    private final boolean safeToCopy;
    /**
     * Stored inverted: true means the option must not propagate, the negation of the constructor's
     * safeToPropagate argument.
     */
    private final boolean nonPropagate;
    /**
     * Starts empty for each constant, and nothing in this enum adds to it; getDeviceTypes hands
     * out the live set, so any change a caller makes is seen by every user of that constant.
     */
    private final Set<String> deviceTypes;

    RicohConfigOption(final String key, final boolean safeToCopy) {
        this(key, safeToCopy, safeToCopy);
    }

    RicohConfigOption(final String key, final boolean safeToCopy, final boolean safeToPropagate) {
        this.key = key;
        this.safeToCopy = safeToCopy;
        this.nonPropagate = !safeToPropagate;
        deviceTypes = new HashSet<>();
    }

    @Override
    public String getKey() {
        return key;
    }

    public boolean isSafeToCopy() {
        return safeToCopy;
    }

    public boolean isNonPropagate() {
        return nonPropagate;
    }

    public Set<String> getDeviceTypes() {
        return deviceTypes;
    }
}
