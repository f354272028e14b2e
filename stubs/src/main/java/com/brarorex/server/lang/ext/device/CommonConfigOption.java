/*
 * Stands in for the host application server: the device configuration options every device module may use. The key
 * goes after the module's namespace, e.g. "ext-device.canon." + "period.ping".
 */
package com.brarorex.server.lang.ext.device;

import java.util.HashSet;
import java.util.Set;

public enum CommonConfigOption implements ExtDeviceConfigOption {
    ACCESS_DEVICE_BUTTON_LABEL("access-device-button.label", true),
    ACCOUNTS_INITIAL_TAB("accounts.initial-tab", true),
    ACCOUNT_CONFIRM_AUTO_SWITCH_SECONDS("account-confirm.auto-switch.secs", true),
    BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT("account-selection.bypass-for-default-shared-account", true),
    DEVICE_CONFIG_STATE("device-config-state", false),
    DEVICE_FUNCTIONS_ON_LOGIN("login.device-functions", true),
    DIRECT_TO_RELEASE_PAGE("login.direct-to-release-page", true),
    EMAIL_PERSONALIZED_SENDER("email.personalized-sender", true),
    GUEST_ACCESS_LABEL("guest-access.label", true),
    HEADER_COLOR("header.color", true),
    HEADER_TEXTCOLOR("header.textcolor", true),
    INTEGRATED_SCANNING_BUTTON_LABEL("integrated-scanning-button.label", true),
    KEYBOARD_CARD_DECODER_REGX("keyboard-card-decoder-regx", true),
    LIMIT_REFERENCE_DUPLEX("limit-reference.duplex", true),
    LIMIT_REFERENCE_GRAYSCALE("limit-reference.grayscale", true),
    LIMIT_REFERENCE_PAPER_SIZE("limit-reference.paper-size", true),
    LOCALE("locale", true),
    LOCALE_OVERRIDE("locale-override", true),
    LOGIN_ID_FIELD_AUTO_FOCUS("login.id-field.auto-focus", true),
    LOGIN_ID_FIELD_NUMERIC("login.id-field.numeric", true),
    LOGIN_INSTRUCTION("login-instruction", true),
    LOGIN_PIN_FIELD_NUMERIC("login.pin-field.numeric", true),
    LOGIN_RELEASE_SHOW_COST("login.release.show-cost", true),
    LOGIN_SELECT_FUNCTION("login.select-function", true),
    LOGIN_SHOW_RELEASE("login.show-release", true),
    NETWORK_MAX_BACKOFF_MILLIS("network.max-backoff.millis", true),
    PERIOD_ERROR("period.error", true),
    PERIOD_FATAL("period.fatal", true),
    PERIOD_PING("period.ping", true),
    PORT_NUM("port-num", true),
    RELEASE_LIST_FORMAT("release.list-format", true),
    RELEASE_LIST_LIMIT("release.list-limit", true),
    RELEASE_SHOW_COST("release.show-cost", true),
    RESTRICTED_ALLOW_MULTIPLE_LOGIN("restricted.allow-multiple-login", true),
    RESTRICTED_MULTIPLE_TXNS("restricted.multiple-txns", true),
    SCAN_HIGH_COMPRESSION_PDF_ENABLED("scan.high-compression-pdf.enabled", true),
    SCAN_PROMPT_CHECKBOX_CHECKED("scan.prompt.checkbox.checked", true),
    SKIP_RELEASE_WITH_NO_JOBS("release.skip-with-no-jobs", true),
    SWIPE_TO_LOGOUT("swipe-to-logout", true),
    TIMEOUT_COMPLETE_SCAN_JOB_SECS("timeout.complete-scan-job.secs", true),
    TIMEOUT_SCAN_PROMPT_SECS("timeout.scan-prompt.secs", true),
    TIMEOUT_SESSION_MINS("timeout.session.mins", true),
    USE_NUMERIC_INPUT_FOR_ID("use-numeric-input-for-id", true),
    WELCOME_TEXT("welcome-text", true);

    private final String key;
    private final boolean safeToCopy;
    private final Set<String> deviceTypes = new HashSet<>();

    CommonConfigOption(String key, boolean safeToCopy) {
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
