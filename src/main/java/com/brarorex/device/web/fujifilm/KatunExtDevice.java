/*
 * Sets up a Fujifilm-family device for the Katun integration as a Spring prototype bean, so each
 * lookup from the container yields a separate instance with its own state. The constructor hands
 * every collaborator to FujiFilmExtDevice and then replaces the logger. verifyConfigInternal walks
 * through the device options, giving each one a typed default, and keeps only the
 * integration-enabled result. Every key used there is built by getConfigKey, so all options,
 * common ones included, share the Katun prefix.
 */
package com.brarorex.device.web.fujifilm;

import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.DEFAULT_SCAN_INTERRUPTED_TIMEOUT_SECS;
import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.DEFAULT_SCAN_TRANSFER_TIMEOUT_MINS;
import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.MAX_SCAN_TRANSFER_TIMEOUT_MINS;

import com.brarorex.device.web.fujifilm.job.JobAccountStore;
import com.brarorex.device.web.fujifilm.job.LogRetrievalStateHandler;
import com.brarorex.device.web.fujifilm.soap.SoapClientRegistration;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.fujifilm.KatunConfigOption;
import com.brarorex.server.lang.service.ServerConfig;

import java.util.Locale;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/***
 * Class representing devices running the Katun integration.
 */

@Component
@Scope("prototype")
public class KatunExtDevice extends FujiFilmExtDevice {

    /**
     * Constructor injection: the seven dependencies are forwarded unchanged and in the same order
     * to the superclass, which receives them before anything in this class runs.
     */
    @Autowired
    public KatunExtDevice(final ServerConfig serverConfig,
                          final ExtDeviceAPI extDeviceAPI,
                          final FujiFilmUtils fujiFilmUtils,
                          final JobAccountStore jobAccountStore,
                          final LogRetrievalStateHandler logRetrievalStateHandler,
                          final EventBus eventBus,
                          final SoapClientRegistration soapClientRegistration) {
        // Java requires the super call first, so the Katun logger only takes effect after the base
        // constructor has returned.
        super(serverConfig, extDeviceAPI, fujiFilmUtils, jobAccountStore, logRetrievalStateHandler, eventBus, soapClientRegistration);

        // Swaps in a Katun logger so this device's log lines are not attributed to the base class.
        setLogger(LoggerFactory.getLogger(KatunExtDevice.class));
    }

    /**
     * Overrides the base hook. The type of each default picks the overload: boolean, string, or
     * minimum, maximum and default integers. Apart from the integration flag, the calls' return
     * values are discarded, so their order carries no data between them.
     */
    @Override
    protected void verifyConfigInternal() {
        // Only this result is used directly: it switches the integration on or off, defaulting to
        // on.
        setIntegrationEnabled(verifyConfigWithDefault(
                getConfigKey(KatunConfigOption.FB_INTEGRATION_ENABLED), true));

        // The three force-install flags, for services, plugins and reboot, all default to false.
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_FORCE_INSTALL_SERVICES), false);
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_FORCE_INSTALL_PLUGINS), false);
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_FORCE_INSTALL_REBOOT), false);
        // Plugin uninstall is the only boolean option named FORCE in this method that defaults to
        // true.
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_FORCE_UNINSTALL_PLUGINS), true);
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_FORCE_CONFIGURE_AUTHENTICATION), false);
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_SET_AUTHENTICATION_MODE_ENABLED), true);
        // The locale override defaults to an empty string rather than the "DEFAULT" marker that
        // the text options below use.
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOCALE_OVERRIDE), "");
        // The login retry settings are passed as strings, not through the three-number form used
        // for the periods below.
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_FORCE_DEVICE_LOGIN_TRIES), "10");
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_FORCE_DEVICE_LOGIN_TRIES_SLEEP_SECS), "5");
        // Numeric options take a range and then a default inside it, e.g. ping period 1 to 3600
        // with 300.
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_PING), 1, 3600, 300);
        // The error period shares the ping range of 1 to 3600 but defaults to 120, shorter than
        // the ping default of 300.
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_ERROR), 1, 3600, 120);
        // Controls how soon after login the device logs are downloaded
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_LOGS_DOWNLOAD_PERIOD_AFTER_LOGIN), 1, 3600, 20);
        // Text and label options default to the literal "DEFAULT", as do the destination, initial
        // screen and header colour options further down. This method passes the marker through as
        // is and does not resolve it.
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.WELCOME_TEXT), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOGIN_INSTRUCTION), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.EMAIL_PERSONALIZED_SENDER), true);
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_APP_TO_DESTINATION), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_HOME_DIRECTORY_PERSONALIZED), true);
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_LOGIN_JOB_LIMITS), true);
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_UI_INITIAL_SCREEN), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_UI_HEADER_COLOR), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_UI_HEADER_TEXT_COLOR), "DEFAULT");
        // The two login ID field options differ in type: numeric input is a boolean, while auto
        // focus on the next line is a string defaulting to "DEFAULT".
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOGIN_ID_FIELD_NUMERIC), false);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOGIN_ID_FIELD_AUTO_FOCUS), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.GUEST_ACCESS_LABEL), "DEFAULT");
        // The upper bound of 1440 minutes is one day.
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_ACCOUNT_CACHE_TIMEOUT_MINS), 1, 1440, 30);
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_SCAN_PROMPT_CHECKBOX_CHECKED), true);
        // The scan prompt timeout is capped at 600 seconds, ten minutes, with a default of 30.
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS), 1, 600, 30);
        // Like the scan interrupted timeout, this allows 0, while the other timeouts start at 1.
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS), 0, 600, 5);
        // The upper bound and the default come from shared FujiFilmConstants, so a change there
        // moves this range. The default constant has to stay between 1 and
        // MAX_SCAN_TRANSFER_TIMEOUT_MINS, just as the literal defaults stay within their ranges.
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_SCAN_TRANSFER_TIMEOUT_MINS), 1,
                MAX_SCAN_TRANSFER_TIMEOUT_MINS, DEFAULT_SCAN_TRANSFER_TIMEOUT_MINS);
        // The upper bound of 900 seconds is fifteen minutes.
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_SCAN_INTERRUPTED_TIMEOUT_SECS), 0, 900,
                DEFAULT_SCAN_INTERRUPTED_TIMEOUT_SECS);
        // The login and release flow flags in this group all default to false.
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN), false);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.DIRECT_TO_RELEASE_PAGE), false);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS), false);
        // The default paper size comes from the JVM default locale, so servers with different
        // locales get different defaults.
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE), PaperSizeEnum.getScanJobCommonSizesDefaultValue(Locale.getDefault()).getName());
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LIMIT_REFERENCE_DUPLEX), false);
        // Showing cost on release defaults to true, unlike the duplex reference flag above it.
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.RELEASE_SHOW_COST), true);
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_DISABLE_CONFLICTING_SERVICES), false);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT), false);
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_UI_FORCE_VIRTUAL_KEYPAD), false);
        // These two numeric-looking values are passed as strings, so they use the string overload
        // and no minimum or maximum is given here.
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_SCAN_MAX_IDLE_TIME_SECONDS), "-1");
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_SCAN_JOB_UPDATE_DELAY_TIME_SECONDS), "0");
        verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_SCAN_FORCE_ZULU_TIME_CORRECTION), false);

        // These UI debug options get defaults only in a development environment. Elsewhere this
        // method does not create them.
        if (getServerConfig().isRunningInDevelopmentEnvironment()) {
            verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_UI_LOCK_INPUT), false);
            verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_UI_STATUSBAR_ENABLED), false);
            verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_UI_TOOLBAR_ENABLED), false);
            verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_UI_CONSOLE_ENABLED), false);
            verifyConfigWithDefault(getConfigKey(KatunConfigOption.FB_UI_FORCE_DEVICE_URL), "DEFAULT");
        }
    }


    /**
     * This prefix is fixed for the subclass, and every call in verifyConfigInternal goes through
     * this override. Changing the string would make every lookup use different keys.
     */
    @Override
    public String getConfigKey(ExtDeviceConfigOption option) {
        // Every option, CommonConfigOption ones included, is stored under this prefix, e.g. option
        // key "x" becomes "ext-device.katun.x".
        return "ext-device.katun." + option.getKey();
    }

}
