/*
 * Stands in for the host application server: the options of Fuji Xerox devices (namespace "fuji_xerox_aip").
 */
package com.brarorex.server.lang.ext.device.fx;

import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum FujiXeroxConfigOption implements ExtDeviceConfigOption {
    FX_ACCOUNT_CACHE_TIMEOUT_MINS("account-cache-timeout-mins", true),
    FX_APP_TO_DESTINATION("app-to-destination", true),
    FX_DISABLE_CONFLICTING_SERVICES("disable-conflicting-services", true),
    FX_FORCE_CONFIGURE_AUTHENTICATION("force-configure-authentication", true),
    FX_FORCE_DEVICE_LOGIN_TRIES("force-device-login-tries", true),
    FX_FORCE_DEVICE_LOGIN_TRIES_SLEEP_SECS("force-device-login-tries-sleep-secs", true),
    FX_FORCE_INSTALL_PLUGINS("force-install-plugins", true),
    FX_FORCE_INSTALL_REBOOT("force-install-reboot", true),
    FX_FORCE_INSTALL_SERVICES("force-install-services", true),
    FX_FORCE_UNINSTALL_PLUGINS("force-uninstall-plugins", true),
    FX_HOME_DIRECTORY_PERSONALIZED("home-directory-personalized", true),
    FX_INTEGRATION_ENABLED("integration-enabled", true),
    FX_LOGIN_JOB_LIMITS("login-job-limits", true),
    FX_LOGS_ACTIVE_JOB_IDS("logs-active-job-ids", false),
    FX_LOGS_DEVICE_IDENTIFIER("logs-device-identifier", false),
    FX_LOGS_DOWNLOAD_PERIOD_AFTER_LOGIN("logs-download-period-after-login", true),
    FX_LOGS_LAST_JOB_ID("logs-last-job-id", false),
    FX_LOGS_LAST_LOG_NO("logs-last-log-no", false),
    FX_SCAN_INTERRUPTED_TIMEOUT_SECS("scan-interrupted-timeout-secs", true),
    FX_SCAN_JOB_UPDATE_DELAY_TIME_SECONDS("scan-job-update-delay-time-seconds", true),
    FX_SCAN_MAX_IDLE_TIME_SECONDS("scan-max-idle-time-seconds", true),
    FX_SCAN_PROMPT_CHECKBOX_CHECKED("scan-prompt-checkbox-checked", true),
    FX_SCAN_TRANSFER_TIMEOUT_MINS("scan-transfer-timeout-mins", true),
    FX_SET_AUTHENTICATION_MODE_ENABLED("set-authentication-mode-enabled", true),
    FX_UI_CONSOLE_ENABLED("ui-console-enabled", true),
    FX_UI_FORCE_DEVICE_URL("ui-force-device-url", true),
    FX_UI_FORCE_VIRTUAL_KEYPAD("ui-force-virtual-keypad", true),
    FX_UI_HEADER_COLOR("ui-header-color", true),
    FX_UI_HEADER_TEXT_COLOR("ui-header-text-color", true),
    FX_UI_INITIAL_SCREEN("ui-initial-screen", true),
    FX_UI_LOCK_INPUT("ui-lock-input", true),
    FX_UI_STATUSBAR_ENABLED("ui-statusbar-enabled", true),
    FX_UI_TOOLBAR_ENABLED("ui-toolbar-enabled", true);

    private final String key;
    private final boolean safeToCopy;
    private final Set<String> deviceTypes = new HashSet<>();

    FujiXeroxConfigOption(String key, boolean safeToCopy) {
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

    /** The full device config key, e.g. "ext-device.fuji_xerox_aip.scan-transfer-timeout-mins". */
    public String getDeviceConfigKey() {
        return "ext-device.fuji_xerox_aip." + key;
    }
}
