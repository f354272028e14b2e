/*
 * Represents one Canon device as a prototype-scoped ExtDeviceCommon subclass, so each lookup of
 * this bean yields a fresh instance. It builds config keys under the ext-device.canon prefix and
 * seeds defaults for Canon options when configuration is read. It takes the host from the
 * system.hostname key and the port from the SSL setting, and converts ping and error periods from
 * seconds to milliseconds. Its registration hook does no work on setup or removal.
 * CanonDeviceTypeRegistration names this class as the device class for EXT_CANON.
 */
package com.brarorex.device.web.canon;

import com.brarorex.device.web.canon.util.CanonConstants;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistration;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationBase;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Canon
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class CanonExtDevice extends ExtDeviceCommon {

    @Override
    protected boolean isDeviceAdminRequired() {
        return false;
    }

    @Override
    protected void readAndVerifyAdditionalConfiguration() {
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOCALE_OVERRIDE),
                "");
        // The numbers passed are 1, 3600 (60 * 60) and 300 (5 * 60). getPeriodPingInMillis reads
        // the stored value as seconds, so 300 becomes 300000 ms.
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_PING),
                1, 60 * 60, 5 * 60);
        // Same pattern with 1, 3600 and 60, so a value of 60 seconds becomes 60000 ms in
        // getPeriodErrorInMillis.
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_ERROR),
                1, 60 * 60, 60);
        // Text, colour and several timeout options are seeded with the literal string DEFAULT
        // rather than a concrete value.
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOGIN_INSTRUCTION), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.GUEST_ACCESS_LABEL), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED), true);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS), false);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN), false);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.DIRECT_TO_RELEASE_PAGE), false);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.RELEASE_SHOW_COST), true);
        verifyConfigWithDefault(getConfigKey(CanonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SCREEN_SECS), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.HEADER_TEXTCOLOR), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.HEADER_COLOR), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.WELCOME_TEXT), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL), "DEFAULT");
    }

    @Override
    protected String getConfigKey(final ExtDeviceConfigOption option) {
        // For example, MESSAGE_TIMEOUT_SECS maps to ext-device.canon.message-timeout.secs.
        return "ext-device.canon." + option.getKey();
    }

    @Override
    protected String getDeviceHostName() {
        // Read from the plain system.hostname key, not through getConfigKey, so it carries no
        // Canon prefix.
        return getConfig("system.hostname");
    }

    @Override
    protected short getDevicePort() {
        // useSsl chooses between the HTTPS and HTTP constants. The int is narrowed to short, so
        // each constant must fit below 32768 to come through unchanged.
        return (short) (useSsl() ? CanonConstants.HTTPS_PORT : CanonConstants.HTTP_PORT);
    }

    @Override
    public long getPeriodErrorInMillis() {
        // Multiplying by 1000L makes the arithmetic long, so a large seconds value cannot overflow
        // int.
        return getConfigInt(CommonConfigOption.PERIOD_ERROR) * 1000L;
    }

    @Override
    public long getPeriodPingInMillis() {
        return getConfigInt(CommonConfigOption.PERIOD_PING) * 1000L;
    }

    /**
     * Each call returns a new anonymous registration whose setup and cleanup do nothing.
     */
    @Override
    protected DeviceRegistration getRegistration() {
        return new DeviceRegistrationBase() {

            @Override
            public void setup() {
                // Nothing to do upon device registration.
            }

            @Override
            public void cleanup() {
                // Nothing to do upon device removal.
            }
        };
    }
}
