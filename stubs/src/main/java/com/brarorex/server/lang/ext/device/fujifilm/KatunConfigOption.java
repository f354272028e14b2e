/*
 * Stands in for the host application server: the options of Katun devices, the FUJIFILM options under the
 * namespace "katun".
 */
package com.brarorex.server.lang.ext.device.fujifilm;

import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum KatunConfigOption implements ExtDeviceConfigOption {
    FB_ACCOUNT_CACHE_TIMEOUT_MINS("account-cache-timeout-mins", true),
    FB_APP_TO_DESTINATION("app-to-destination", true),
    FB_DISABLE_CONFLICTING_SERVICES("disable-conflicting-services", true),
    FB_FORCE_CONFIGURE_AUTHENTICATION("force-configure-authentication", true),
    FB_FORCE_DEVICE_LOGIN_TRIES("force-device-login-tries", true),
    FB_FORCE_DEVICE_LOGIN_TRIES_SLEEP_SECS("force-device-login-tries-sleep-secs", true),
    FB_FORCE_INSTALL_PLUGINS("force-install-plugins", true),
    FB_FORCE_INSTALL_REBOOT("force-install-reboot", true),
    FB_FORCE_INSTALL_SERVICES("force-install-services", true),
    FB_FORCE_UNINSTALL_PLUGINS("force-uninstall-plugins", true),
    FB_HOME_DIRECTORY_PERSONALIZED("home-directory-personalized", true),
    FB_INTEGRATION_ENABLED("integration-enabled", true),
    FB_LOGIN_JOB_LIMITS("login-job-limits", true),
    FB_LOGS_ACTIVE_JOB_IDS("logs-active-job-ids", false),
    FB_LOGS_DEVICE_IDENTIFIER("logs-device-identifier", false),
    FB_LOGS_DOWNLOAD_PERIOD_AFTER_LOGIN("logs-download-period-after-login", true),
    FB_LOGS_LAST_JOB_ID("logs-last-job-id", false),
    FB_LOGS_LAST_LOG_NO("logs-last-log-no", false),
    FB_SCAN_FORCE_ZULU_TIME_CORRECTION("scan-force-zulu-time-correction", true),
    FB_SCAN_INTERRUPTED_TIMEOUT_SECS("scan-interrupted-timeout-secs", true),
    FB_SCAN_JOB_UPDATE_DELAY_TIME_SECONDS("scan-job-update-delay-time-seconds", true),
    FB_SCAN_LOSSY_COMPRESSION_LEVEL("scan-lossy-compression-level", true),
    FB_SCAN_MAX_IDLE_TIME_SECONDS("scan-max-idle-time-seconds", true),
    FB_SCAN_PROMPT_CHECKBOX_CHECKED("scan-prompt-checkbox-checked", true),
    FB_SCAN_TRANSFER_TIMEOUT_MINS("scan-transfer-timeout-mins", true),
    FB_SET_AUTHENTICATION_MODE_ENABLED("set-authentication-mode-enabled", true),
    FB_UI_CONSOLE_ENABLED("ui-console-enabled", true),
    FB_UI_FORCE_DEVICE_URL("ui-force-device-url", true),
    FB_UI_FORCE_VIRTUAL_KEYPAD("ui-force-virtual-keypad", true),
    FB_UI_HEADER_COLOR("ui-header-color", true),
    FB_UI_HEADER_TEXT_COLOR("ui-header-text-color", true),
    FB_UI_INITIAL_SCREEN("ui-initial-screen", true),
    FB_UI_LOCK_INPUT("ui-lock-input", true),
    FB_UI_STATUSBAR_ENABLED("ui-statusbar-enabled", true),
    FB_UI_TOOLBAR_ENABLED("ui-toolbar-enabled", true);

    private final String key;
    private final boolean safeToCopy;
    private final Set<String> deviceTypes = new HashSet<>();

    KatunConfigOption(String key, boolean safeToCopy) {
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

    /** The full device config key, e.g. "ext-device.katun.scan-transfer-timeout-mins". */
    public String getDeviceConfigKey() {
        return "ext-device.katun." + key;
    }
}
