/*
 * Lists the configuration options for HP devices, each a string key plus a flag saying whether the
 * value may be copied. The constructor derives nonPropagate as the inverse of that flag, so the
 * two can never disagree. It also gives each constant its own empty deviceTypes set.
 * FORCE_AUTH_UNREGISTER is the only option not safe to copy.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum HpFutureSmart4ConfigOption implements ExtDeviceConfigOption {
    USE_SSL("use-ssl", true),
    DEVICE_SETUP_COMPLETE_DELAY_SECS("device-setup-complete.delay-secs", true),
    PERMISSION_WHITELIST("permission.whitelist", true),
    GUEST_PERMISSION_WHITELIST("guest.permission.whitelist", true),
    SCAN_PROMPT_CHECKBOX_CHECKED("scan.prompt.checkbox.checked", true),
    ACCOUNT_LIST_LIMIT("account-list.limit", true),
    REGISTER_ACCOUNT_SELECTION("register.account-selection", true),
    REGISTER_CARD_READER("register.card-reader", true),
    PERMISSION_SERVER_MANAGED("permission.server-managed", true),
    CARD_READER_REGISTRATION_OPTION("card-reader.registration", true),
    REGISTER_QUOTA_SERVICE("register.quota-service", true),
    ADDITIONAL_CARD_READERS_VID_PID("additional-card-readers.vid-pid.hex", true),
    ACCESSORY_POLL_RETRY("registered-card-reader.poll.retry", true),
    FAST_SWIPE_LOGIN_FLOW("fast-swipe-login-flow", true),
    VIRTUAL_NUMBER_PAD("virtual-number-pad", true),
    NATIVE_SCAN_TO_EMAIL_SUBJECT("native.scan-to-email.subject", true),
    NATIVE_SCAN_TO_EMAIL_MESSAGE("native.scan-to-email.message", true),
    NATIVE_SCAN_TO_EMAIL_FROM("native.scan-to-email.from", true),
    NATIVE_SCAN_TO_EMAIL_TO("native.scan-to-email.to", true),
    NATIVE_SCAN_TO_EMAIL_CC("native.scan-to-email.cc", true),
    NATIVE_SCAN_TO_EMAIL_BCC("native.scan-to-email.bcc", true),
    /**
     * Here safeToCopy is false, which makes isNonPropagate return true.
     */
    FORCE_AUTH_UNREGISTER("force-auth-unregister", false),
    /**
     * The key differs from the constant name, so lookups by key must use enhanced-mode.
     * HID_SKIP_RESTART below likewise uses skip-hid-restart.
     */
    KIOSK_MODE("enhanced-mode", true),
    HID_SKIP_RESTART("skip-hid-restart", true),
    FAKE_SCAN_CAPABILITY("fake-scan-capability", true);

    private final String key;
    private final boolean safeToCopy;
    private final boolean nonPropagate;
    private final Set<String> deviceTypes;

    HpFutureSmart4ConfigOption(final String key, final boolean safeToCopy) {
        this.key = key;
        this.safeToCopy = safeToCopy;
        this.nonPropagate = !safeToCopy;
        this.deviceTypes = new HashSet<>();
    }

    @Override
    public String getKey() {
        return key;
    }

    public boolean isSafeToCopy() {
        return safeToCopy;
    }

    public boolean isNonPropagate() {
        return this.nonPropagate;
    }

    /**
     * Returns the live HashSet, not a copy. Each enum constant exists once, so additions are seen
     * by every caller, and the set is not synchronised.
     */
    public Set<String> getDeviceTypes() {
        return this.deviceTypes;
    }
}
