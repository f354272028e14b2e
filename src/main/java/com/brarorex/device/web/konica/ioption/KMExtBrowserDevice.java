package com.brarorex.device.web.konica.ioption;

import biz.papercut.pcng.util.DateTimeUtils;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Longs;
import com.brarorex.device.web.konica.ApiUtils;
import com.brarorex.device.web.konica.Application;
import com.brarorex.device.web.konica.KMDeviceManager;
import com.brarorex.device.web.konica.KMExtDevice;
import com.brarorex.device.web.konica.KMExtDeviceConfig;
import com.brarorex.device.web.konica.KonicaSoapOutbound;
import com.brarorex.device.web.konica.Messages;
import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.OpenApiPortFactory;
import com.brarorex.device.web.konica.PreAuthResult;
import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.SetupSession;
import com.brarorex.device.web.konica.model.KonicaVersion;
import com.brarorex.device.web.konica.service.KMBootService;
import com.brarorex.device.web.konica.service.KMCommonService;
import com.brarorex.device.web.konica.service.LookAndFeel;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.helper.WebContentUtil;
import com.brarorex.server.lang.service.ConfigManager;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * <p>
 * This is the device class for using <strong>browser-based</strong> authentication.
 * For details on what makes up 'browser-based authentication' see
 * {@link KonicaSoapOutboundBrowser}.
 * </p>
 * <p>
 * This class adds most of this functionality to the
 * existing {@link KMExtDevice}.
 * </p>
 *
 */
@Component("kmExtBrowserDevice")
@Scope("prototype")
public class KMExtBrowserDevice extends KMExtDevice {

    private static final Logger logger = LoggerFactory.getLogger(KMExtBrowserDevice.class);

    /**
     * Whether or not all print jobs automatically go two-sided by default
     */
    public static final String CONFIG_FORCE_DUPLEX_BY_DEFAULT = "ext-device.print-as-duplex-by-default";

    /**
     * Whether or not all print jobs automatically go grayscale by default
     */
    public static final String CONFIG_FORCE_GRAYSCALE_BY_DEFAULT = "ext-device.print-as-grayscale-by-default";

    /**
     * The default view the user is presented with when logging in and accessing accounts.
     * DEFAULT uses the default setting of the device.
     */
    public static final String CONFIG_ACCOUNTS_INITIAL_TAB = "ext-device.konica-minolta.accounts.initial-tab";

    /**
     * Should show release screen at login time
     */
    public static final String CONFIG_SHOW_RELEASE = "ext-device.konica-minolta.login.show-release";

    /**
     * Should pricing be shown on the release page. This includes showing:
     * <ul>
     * <li>cost per job</li>
     * <li>total cost</li>
     * </ul>
     */
    public static final String CONFIG_RELEASE_SHOW_COST = "ext-device.konica-minolta.release.show-cost";

    /**
     * The format used to display the jobs on the user job list
     */
    public static final String CONFIG_RELEASE_LIST_FORMAT = "ext-device.konica-minolta.release.list-format";

    /**
     * Whether or not to enable web browser authentication - aka: i-Option.
     */
    public static final String CONFIG_BROWSER_ENABLED = "ext-device.konica-minolta.browser.enabled";

    /**
     * The screen height on devices that utilize the i-option embedded browser.
     */
    public static final String CONFIG_BROWSER_SCREEN_HEIGHT = "ext-device.konica-minolta.browser.screen-height";

    /**
     * The screen width on devices that utilize the i-option embedded browser.
     */
    public static final String CONFIG_BROWSER_SCREEN_WIDTH = "ext-device.konica-minolta.browser.screen-width";

    /**
     * The amount of time the printer should wait for the browser to connect with
     * the server. It may take some time for the browser on the device to boot up.
     */
    public static final String CONFIG_BROWSER_CONNECTION_TIMEOUT = "ext-device.konica-minolta.browser.connection-timeout.secs";

    /**
     * Whether or not to display the native embedded browser's status bar.
     */
    public static final String CONFIG_BROWSER_SHOW_STATUS_BAR = "ext-device.konica-minolta.browser.show-status-bar";

    /**
     * Whether or not to show a debug screen that describes everything that the
     * device/user/system is doing. It's recommended that this be turned on while
     * setup/troubleshooting the system and turned off in production.
     */
    public static final String CONFIG_BROWSER_SHOW_DEBUG_SCREEN = "ext-device.konica-minolta.browser.show-debug-screen";

    /**
     * Try setting the device to run the browser as a specific function version. By
     * default, PaperCut will figure out the <strong>best</strong> version of i-Option
     * for the device and then picking the appropriate one. This option overrides this
     * automatic detection and tries to use the specified version to operate the
     * browser-based interface.
     */
    public static final String CONFIG_BROWSER_FUNCTION_VERSION =
            "ext-device.konica-minolta.browser.function-version";

    /**
     * The color of the header - if left as DEFAULT, this setting results in the default
     * unmodified header. To modify set the config to something like:
     * "#FF5500" (including quotes). This will result in a dark orange header color.
     */
    public static final String CONFIG_BROWSER_HEADER_COLOR =
            "ext-device.konica-minolta.browser.header-color";

    /**
     * The color of the text on the header - if left as DEFAULT, this setting results in the
     * default unmodified header. To modify set the config to something like:
     * "#FFFFFF" (including quotes). This will result in a white text color.
     */
    public static final String CONFIG_BROWSER_HEADER_TEXT_COLOR =
            "ext-device.konica-minolta.browser.header-text-color";

    /**
     * The color of the images on the header - if left as DEFAULT, this setting results in the
     * default unmodified header.
     */
    public static final String CONFIG_BROWSER_HEADER_IMAGE_COLOR =
            "ext-device.konica-minolta.browser.header-image-color";

    /**
     * Whether or not to show the hostname of the server on the header screen.
     */
    public static final String CONFIG_BROWSER_SHOW_HOSTNAME =
            "ext-device.konica-minolta.browser.show-hostname";

    /**
     * Whether or not to show the 'Log out' button - this button signals to the server
     * to release the user from their session manually.
     */
    public static final String CONFIG_BROWSER_SHOW_LOGOUT_BUTTON =
            "ext-device.konica-minolta.browser.show-logout-button";

    /**
     * Whether or not to show the 'Back' button.
     */
    public static final String CONFIG_BROWSER_SHOW_BACK_BUTTON =
            "ext-device.konica-minolta.browser.show-back-button";

    /**
     * Internal use only - don't change this value in the config
     */
    public static final String CONFIG_BROWSER_CERTIFICATE_IDS =
            "ext-device.konica-minolta.browser.certificate-ids";

    /**
     * The label to be used for the guest access button and link.
     */
    public static final String CONFIG_GUEST_ACCESS_LABEL =
            "ext-device.konica-minolta."
                    + CommonConfigOption.GUEST_ACCESS_LABEL.getKey();

    /**
     * The fast sign-in flow, if enabled, will allow the user to select a login
     * method right from the application home screen.
     */
    public static final String CONFIG_BROWSER_FAST_LOGIN_FLOW_ENABLED =
            "ext-device.konica-minolta.browser.enable-fast-login-flow";

    /**
     * At scanning time when set to Y, this will always tick-off the
     * 'prompt at scan time' option (user doesn't need to do that manually).
     */
    public static final String CONFIG_SCAN_PROMPT_CHECKBOX_CHECKED =
            "ext-device.konica-minolta.scan.prompt.checkbox.checked";

    /**
     * Automatically submit the form when the user arrives at the login
     * screen.
     */
    public static final String CONFIG_ENABLE_AUTO_SUBMIT_AT_LOGIN =
            "ext-device.konica-minolta.login.enable-auto-submit";

    /**
     * Whether the Chromium web browser on the device pops up the keyboard
     * automatically when a form is shown.
     */
    public static final String CONFIG_BROWSER_CHROMIUM_POPUP_KEYBOARD =
            "ext-device.konica-minolta.browser.chromium.popup-keyboard";

    /**
     * When set, suppresses the PaperCut home screen on supporting devices.
     */
    public static final String CONFIG_BROWSER_SUPPRESS_HOME_SCREEN =
            "ext-device.konica-minolta.browser.suppress-home-screen";

    /**
     * Whether or not to show the SHA1 message.
     */
    public static final String CONFIG_BROWSER_SHOW_SHA1_MESSAGE =
            "ext-device.konica-minolta.browser.show-sha1-message";

    /**
     * Try setting the device to run the scan app at a specific function version.
     * This option overrides the automatic detection and tries to use
     * the specified version to operate the scan app interface.
     * <strong>NOTE</strong>: This is an advanced option when setting this option be
     * sure that is compatible with the authentication API version set on the device.
     */
    public static final String CONFIG_BROWSER_SCAN_APP_FUNCTION_VERSION =
            "ext-device.konica-minolta.browser.scan-app-function-version";

    /**
     * Devices that support the integrated scanning feature can produce
     * compact PDF scan files.
     */
    public static final String CONFIG_BROWSER_INTEGSCAN_COMPACTPDF =
            "ext-device.konica-minolta.browser.scanning-compact-pdf";

    /**
     * Devices that support the integrated scanning feature can produce merged
     * PDF scan files.
     */
    public static final String CONFIG_BROWSER_INTEGSCAN_MERGEPDF =
            "ext-device.konica-minolta.browser.scanning-merge-pdf";

    /**
     * Devices that support the integrated scanning feature can produce
     * multi-page TIFF scan files.
     */
    public static final String CONFIG_BROWSER_INTEGSCAN_MERGETIFF =
            "ext-device.konica-minolta.browser.scanning-merge-tiff";

    /**
     * On the PaperCut embedded application's device function button, this is the text
     * that shows to the user.
     */
    public static final String CONFIG_BROWSER_DEVICE_FUNCTION_BUTTON_TITLE =
            "ext-device.konica-minolta.browser.device-function-button.title";

    /**
     * On the integrated scanning screen, this is the text on the button
     * that shows to the user.
     */
    public static final String CONFIG_BROWSER_INTEGRATED_SCANNING_BUTTON_TITLE =
            "ext-device.konica-minolta.browser.integrated-scanning-button.title";

    /**
     * When set to Y, this will always tick-off the
     * 'Scan additional pages' option (user doesn't need to do that manually).
     */
    public static final String CONFIG_SCAN_ADDITIONAL_PAGES_CHECKED =
            "ext-device.konica-minolta.scan.additional-pages.checkbox.checked";

    /**
     * Delete job when user has insufficient credit
     */
    public static final String CONFIG_DELETE_JOB_ON_INSUFFICIENT_CREDIT =
            "ext-device.konica-minolta.delete-job-on-insufficient-credit";

    /**
     * PaperCut logo file name override
     */
    public static final String CONFIG_BROWSER_CUSTOM_LOGO_FILENAME =
            "ext-device.konica-minolta.browser.custom-logo-filename";

    /**
     * A hard-coded value for how wide the PaperCut web application looks on the screen.
     * This value varies depending on the device.
     */
    public static final int SCREEN_WIDTH = 800;

    /**
     * A hard-coded value for how tall the PaperCut web application looks on the screen.
     * This value varies depending on the device. Models that show the status bar will
     * show less of the screen but may look similar to this one.
     */
    public static final int SCREEN_HEIGHT = 440;
    /**
     * Used as the default for the custom logo filename config.
     */
    public static final String CUSTOM_LOGO_DEFAULT_FILENAME = "logo.png";

    private WebContentUtil webContentUtil;
    private KMCommonService kmCommonService;
    private KMBootService kmBootService;
    private ResourceTransformer resourceTransformer;
    private ConfigManager configManager;
    private OpenApiPortFactory openApiPortFactory;
    /**
     * Cached copy of the certificate ids from the last app setup on this instance. It is the only
     * source read while the device is being deleted.
     */
    private String certificateIds;

    /**
     * All collaborators are injected through this one setter. With prototype scope, each device
     * gets its own instance and its own certificate cache.
     */
    @Autowired
    public void setWebContentUtil(
            @Nonnull final WebContentUtil webContentUtil,
            @Nonnull final KMCommonService kmCommonService,
            @Nonnull final KMBootService kmBootService,
            @Nonnull final ResourceTransformer resourceTransformer,
            @Nonnull final ConfigManager configManager,
            @Nonnull final OpenApiPortFactory openApiPortFactory) {
        this.webContentUtil = webContentUtil;
        this.kmBootService = kmBootService;
        this.kmCommonService = kmCommonService;
        this.resourceTransformer = resourceTransformer;
        this.configManager = configManager;
        this.openApiPortFactory = openApiPortFactory;
    }

    /**
     * Resolves the default browser auth function version for the device type, then delegates to
     * the overload that applies any config override.
     */
    @Nullable
    private KonicaSoapOutboundBrowser setupBrowserDevice(
            @Nonnull final String serverNetAddress,
            @Nonnull final KMExtDeviceConfig config,
            @Nonnull final KMDeviceManager deviceManager,
            @Nonnull final String deviceTypeName,
            @Nullable final Element deviceDescription)
            throws SetupException {
        KonicaVersion functionVersion = getFunctionVersionForDeviceType(
                deviceTypeName,
                OpenApiMessageSpec.ApplicationType.BROWSER_AUTH.getValue());
        return setupBrowserDevice(
                serverNetAddress,
                config,
                deviceManager,
                deviceDescription,
                functionVersion);
    }

    @Nullable
    private KonicaSoapOutboundBrowser setupBrowserDevice(
            @Nonnull final String serverNetAddress,
            @Nonnull final KMExtDeviceConfig config,
            @Nonnull final KMDeviceManager deviceManager,
            @Nullable final Element deviceDescription,
            @Nonnull KonicaVersion requestedVersion)
            throws SetupException {
        // Without a device description nothing else can be checked. The warning is set only when
        // i-Option is enabled, since otherwise its absence is expected.
        if (deviceDescription == null) {
            if (getConfig().isBrowserEnabled()) {
                getDeviceAPI().setDeviceWarning(
                        getDeviceId(),
                        Messages.getString(MESSAGES_CLASS,
                                "warn-ioption-cannot-detect"));
            }
            logger.debug("Unable to detect i-Option support, "
                    + "device description read failed");
            return null;
        }
        String configFunctionVersion = getConfig().getBrowserFunctionVersion();
        // A custom version replaces the one derived from the device type. Example: "4.1" parses to
        // 4.1 and is passed to toKonicaVersion. Text that does not parse as a number is logged and
        // the device-type version is kept.
        if (!StringUtils.isEmpty(configFunctionVersion)) {
            logger.debug("Custom browser function version set: {}",
                    configFunctionVersion);
            Double configVersion = Doubles.tryParse(configFunctionVersion);
            if (configVersion != null) {
                requestedVersion = toKonicaVersion(configVersion);
            } else {
                logger.error("Ignore invalid custom browser function version: {}",
                        configFunctionVersion);
            }
        }
        // Checked after the version override, so an override never makes an unsupported device use
        // i-Option.
        if (!isBrowserAuthenticationSupported()) {
            logger.debug("Device doesn't support web browser/i-Option");
            return null;
        }
        // Tells the user the device could run i-Option before falling back to the legacy
        // interface.
        if (!getConfig().isBrowserEnabled()) {
            getDeviceAPI().setDeviceWarning(
                    getDeviceId(),
                    Messages.getString(MESSAGES_CLASS, "warn-ioption-capable"));
            logger.debug("i-Option is not enabled in the configuration, "
                    + "fall-back to legacy interface");
            return null;
        }
        // Clears any warning left from an earlier setup once the i-Option setup goes ahead.
        getDeviceAPI().setDeviceWarning(getDeviceId(), null);
        // All three apps are requested at the same function version.
        Application authApp = KMExtBrowserDevice.this.getApplication(
                OpenApiMessageSpec.ApplicationType.BROWSER_AUTH.getValue(),
                requestedVersion);
        Application pullPrintApp = KMExtBrowserDevice.this.getApplication(
                OpenApiMessageSpec.ApplicationType.BROWSER_PULL_PRINT.getValue(),
                requestedVersion);
        Application scanApp = KMExtBrowserDevice.this.getApplication(
                OpenApiMessageSpec.ApplicationType.BROWSER_SCAN.getValue(),
                requestedVersion);
        int sslPort = getServerConfig().getServerSslPort();
        // The high-security SSL port replaces the normal SSL port. The plain server port is passed
        // unchanged.
        if (getConfig().isUseHighSecurityPort()) {
            sslPort = getServerConfig().getServerHighSecuritySslPort();
        }
        KonicaSoapOutboundBrowser device =
                new KonicaSoapOutboundBrowser(
                        getDeviceId(),
                        getDeviceName(),
                        config,
                        serverNetAddress,
                        getServerConfig().getServerPort(),
                        sslPort,
                        openApiPortFactory,
                        authApp,
                        pullPrintApp,
                        scanApp,
                        getConfig().getBrowserTimeout(),
                        getConfig().isBrowserShowStatusBar(),
                        getConfig().isBrowserShowDebugScreen(),
                        kmCommonService,
                        kmBootService,
                        resourceTransformer,
                        KMExtBrowserDevice.this.getServerConfig(),
                        deviceManager,
                        deviceDescription);
        // Don't continue setting up this device if it is being deleted
        if (isBeingDeleted) {
            return device;
        }
        // Screen dimensions are worked out when setupDeviceApps runs this callback, not when the
        // device is constructed.
        final Set<PreAuthResult> authScreens = setupDeviceApps(device,
                () -> {
                    device.setScreenDimensions(
                            getScreenHeight(device),
                            getScreenWidth(device));
                    return null;
                });
        // Registration uses the auth screens returned by the app setup, so it must come after it.
        registerDevice(() -> registerBrowserDevice(deviceManager, device,
                authScreens, configManager));
        logger.debug("Finished setting-up i-Option device");
        return device;
    }

    @Override
    protected KonicaSoapOutbound setupDevice(
            @Nonnull final String serverNetAddress,
            @Nonnull final KMExtDeviceConfig config,
            @Nonnull final KMDeviceManager deviceManager,
            @Nonnull final String deviceTypeName)
            throws SetupException {
        KonicaSoapOutboundBrowser device;
        try {
            logger.debug("Setting up i-Option device...");
            device = setupBrowserDevice(
                    serverNetAddress,
                    config,
                    deviceManager,
                    deviceTypeName,
                    getDeviceDescription());
        } catch (SetupException e) {
            // Detected only by matching this text in the exception message, ignoring case. On a
            // match the device warns and falls back to the legacy setup instead of failing.
            if (StringUtils.containsIgnoreCase(e.getMessage(),
                    "There is no Memory")) {
                logger.error("There isn't enough memory on the device "
                        + "to setup i-Option: {}", e.getMessage());
                getDeviceAPI().setDeviceWarning(
                        getDeviceId(),
                        Messages.getString(MESSAGES_CLASS,
                                "warn-ioption-not-enough-memory"));
                return super.setupDevice(serverNetAddress, config,
                        deviceManager, deviceTypeName);
            } else if (ApiUtils.isSolutionKeyError(e)) {
                logger.debug("Failed to setup device due to solution key error: {} - "
                        + "Fall back to OpenAPI 3.x functions", String.valueOf(e));
                KonicaSoapOutboundBrowser fallbackDevice = setupBrowserDevice(
                        serverNetAddress,
                        config,
                        deviceManager,
                        getDeviceDescription(),
                        ApiUtils.MIN_BROWSER_AUTH_FUNCTION_VERSION);
                // A null result on retry throws IllegalStateException rather than falling back to
                // the legacy interface.
                Preconditions.checkState(fallbackDevice != null,
                        "Device creation failed: %s", fallbackDevice);
                return fallbackDevice;
            } else {
                throw e;
            }
        }
        // Null covers an unreadable device description, a device without i-Option support, and
        // i-Option turned off in config. All three use the legacy setup.
        if (device == null) {
            logger.debug("Reverting to legacy interface");
            return super.setupDevice(serverNetAddress, config,
                    deviceManager, deviceTypeName);
        }
        return device;
    }

    @Override
    protected Set<PreAuthResult> setupDeviceApps(final SetupSession session)
            throws SetupException {
        try {
            return super.setupDeviceApps(session);
        } finally {
            if (session instanceof SetupBrowserSession) {
                String certificateIds = toCsvValue(
                        ((SetupBrowserSession) session).certificatesInstalled);
                // A setup that installed no certificates leaves the previously stored ids and the
                // cached field unchanged.
                if (StringUtils.isNotBlank(certificateIds)) {
                    setDeviceConfig(CONFIG_BROWSER_CERTIFICATE_IDS,
                            certificateIds);
                    this.certificateIds = certificateIds;
                }
            }
        }
    }

    @Override
    protected void deleteAuthApp(final SetupSession session)
            throws SetupException {
        // The auth app is deleted first. Certificate deletion then runs on the same session.
        super.deleteAuthApp(session);
        deleteBrowserCertificate(session);
    }

    private void deleteBrowserCertificate(final SetupSession session) {
        // During deletion the ids come from the field recorded by setupDeviceApps on this
        // instance. Otherwise they come from the stored device config.
        String certificate = isBeingDeleted ? this.certificateIds
                : getDeviceConfig(CONFIG_BROWSER_CERTIFICATE_IDS);
        if (StringUtils.isNotBlank(certificate)) {
            // Copied into an ArrayList because the iterator below removes entries while walking,
            // which needs a modifiable list.
            List<String> certIds =
                    Lists.newArrayList(Splitter.on(',').splitToList(certificate));
            // Only certificates deleted without error are removed from the list. Failed deletions
            // and entries that do not parse as a number stay in it. When the session is not a
            // SetupBrowserSession, nothing is deleted and the list is kept whole.
            Iterator<String> it = certIds.iterator();
            while (it.hasNext()) {
                final Long id = Longs.tryParse(it.next());
                if (id != null
                        && session instanceof SetupBrowserSession) {
                    try {
                        SetupBrowserSession sbs =
                                (SetupBrowserSession) session;
                        sbs.deleteCertificate(id);
                        it.remove();
                    } catch (SetupException ex) {
                        logger.error("Failed to delete certificate with id '{}' "
                                + "during application deletion: {}", id, String.valueOf(ex));
                    }
                }
            }
            // Writes back the ids that were not deleted so a later attempt can retry them. Once
            // all are gone the stored value becomes null rather than an empty string. This is
            // skipped while the device is being deleted.
            if (!isBeingDeleted) {
                setDeviceConfig(
                        CONFIG_BROWSER_CERTIFICATE_IDS,
                        Strings.emptyToNull(toCsvValue(certIds)));
            }
        }

    }

    /**
     * Nulls are skipped. An empty list gives an empty string.
     */
    private static <T> String toCsvValue(final List<T> values) {
        return Joiner.on(',').skipNulls().join(values);
    }

    @Override
    public LookAndFeel getLookAndFeel(
            @Nonnull final KonicaSoapOutbound soapOutbound,
            @Nonnull final KMExtDeviceConfig config) {
        return new LookAndFeel() {

            private final long _deviceID;

            {
                // The device ID is captured once when the look-and-feel object is created. The
                // other values are read fresh from config on every call.
                _deviceID = soapOutbound.getDeviceID();
            }

            @Override
            public int getScreenWidth() {
                return KMExtBrowserDevice.this.getScreenWidth(soapOutbound);
            }

            @Override
            public int getScreenHeight() {
                return KMExtBrowserDevice.this.getScreenHeight(soapOutbound);
            }

            @Override
            public String getReleaseListFormat() {
                // An empty or null format falls back to listing each job by its document name.
                return StringUtils.isEmpty(config.getReleaseListFormat())
                        ? "%document%"
                        : config.getReleaseListFormat();
            }

            @Override
            public Map<String, String> getCustomMessages() {
                Map<String, String> messages = Maps.newHashMap(
                        getDeviceAPI().getAllDeviceMessages(_deviceID));
                // Put after the device messages, so these two keys always replace any device
                // message with the same name, even when the override is null.
                messages.put("welcome1",
                        KMExtBrowserDevice.this.getConfig()
                                .getWelcomeOverride1());
                messages.put("welcome2",
                        KMExtBrowserDevice.this.getConfig()
                                .getWelcomeOverride2());
                return messages;
            }

            @Override
            @Nullable
            public String getHeaderColor() {
                return config.getBrowserHeaderColor();
            }

            @Override
            @Nullable
            public String getHeaderTextColor() {
                return config.getBrowserHeaderTextColor();
            }

            @Override
            @Nullable
            public String getHeaderImageColor() {
                return config.getBrowserHeaderImageColor();
            }

            @Override
            public boolean isShowHostname() {
                return config.isBrowserShowHostname();
            }

            @Override
            public boolean isShowLogoutButton() {
                return config.isBrowserShowLogoutButton();
            }

            @Override
            public boolean isShowBackButton() {
                return config.isBrowserShowBackButton();
            }

            @Override
            public String toString() {
                return MoreObjects.toStringHelper(this)
                        .add("deviceID", _deviceID)
                        .add("screenHeight", getScreenHeight())
                        .add("screenWidth", getScreenWidth())
                        .add("headerColor", getHeaderColor())
                        .add("headerTextColor", getHeaderTextColor())
                        .toString();
            }

            @Override
            public int getInactivityTimeout() {
                // Read from device config on each call, with 60 seconds when unset.
                return KMExtBrowserDevice.this.getIntegerDeviceConfig(
                        "system.inactivity-timeout-secs", 60);
            }
        };
    }

    private int getScreenWidth(@Nonnull final KonicaSoapOutbound device) {
        int screenWidth = getConfig().getScreenWidth();
        if (screenWidth <= 0) {
            // A configured width of 0 or less means auto-detect. The detected panel width is never
            // allowed below SCREEN_WIDTH, so a 480-wide panel still yields 800. Major version 1,
            // or missing panel information, always yields 800.
            screenWidth = (deviceInfo != null
                    && deviceInfo.getPanelInformation() != null
                    && device.getVersionMajor() != 1)
                    ? Math.max(deviceInfo.getPanelInformation().
                            getLogicalSize().getX().intValue(), SCREEN_WIDTH)
                    : SCREEN_WIDTH;
        }
        return screenWidth;
    }

    private int getScreenHeight(@Nonnull final KonicaSoapOutbound device) {
        int screenHeight = getConfig().getScreenHeight();
        if (screenHeight <= 0) {
            // Function versions 3.0 to 3.4 are treated as always showing the status bar, even when
            // the config turns it off. Major version 4 and later, and 3.5 and later, follow the
            // config alone.
            boolean statusBar = getConfig().isBrowserShowStatusBar()
                    || (device.getVersionMajor() == 3
                    && device.getVersionMinor() < 5);
            // As with width, the detected height is never below SCREEN_HEIGHT. Major version 1 or
            // missing panel information falls back to 440 before the status bar deduction.
            screenHeight = (deviceInfo != null
                    && deviceInfo.getPanelInformation() != null
                    && device.getVersionMajor() != 1)
                    ? Math.max(deviceInfo.getPanelInformation().
                            getLogicalSize().getY().intValue(), SCREEN_HEIGHT)
                    : SCREEN_HEIGHT;
            // Reserves 39 pixels for the native status bar. Example: a panel with a logical height
            // of 600 on a 3.4 function version gives max(600, 440) - 39 = 561. An explicit
            // configured height skips this step, so it is never reduced.
            screenHeight -= statusBar ? 39 : 0;
        }
        return screenHeight;
    }

    @Override
    protected void loadingConfiguration() {
        super.loadingConfiguration();
        // The string "DEFAULT", in any case, maps to null so the device's own setting applies. A
        // null config value here would throw NullPointerException.
        getConfig().setAccountsInitialTab(
                getDeviceConfig(CONFIG_ACCOUNTS_INITIAL_TAB)
                        .equalsIgnoreCase("DEFAULT")
                        ? null
                        : getDeviceConfig(CONFIG_ACCOUNTS_INITIAL_TAB));
        getConfig().setReleaseShowCost(
                getBooleanDeviceConfig(CONFIG_RELEASE_SHOW_COST));
        getConfig().setShowRelease(
                getBooleanDeviceConfig(CONFIG_SHOW_RELEASE));
        getConfig().setReleaseListFormat(
                getDeviceConfig(CONFIG_RELEASE_LIST_FORMAT)
                        .equalsIgnoreCase("DEFAULT")
                        ? null
                        : getDeviceConfig(CONFIG_RELEASE_LIST_FORMAT));
        getConfig().setScreenHeight(
                getIntegerDeviceConfig(CONFIG_BROWSER_SCREEN_HEIGHT));
        getConfig().setGrayscaleByDefault(
                getBooleanDeviceConfig(CONFIG_FORCE_GRAYSCALE_BY_DEFAULT));
        getConfig().setDuplexByDefault(
                getBooleanDeviceConfig(CONFIG_FORCE_DUPLEX_BY_DEFAULT));
        getConfig().setScreenWidth(
                getIntegerDeviceConfig(CONFIG_BROWSER_SCREEN_WIDTH));
        getConfig().setBrowserEnabled(
                getBooleanDeviceConfig(CONFIG_BROWSER_ENABLED));
        getConfig().setBrowserTimeout(
                getIntegerDeviceConfig(CONFIG_BROWSER_CONNECTION_TIMEOUT));
        getConfig().setBrowserShowStatusBar(
                getBooleanDeviceConfig(CONFIG_BROWSER_SHOW_STATUS_BAR));
        getConfig().setBrowserHeaderColor(
                getDeviceConfig(CONFIG_BROWSER_HEADER_COLOR)
                        .equalsIgnoreCase("DEFAULT")
                        ? null
                        : getDeviceConfig(CONFIG_BROWSER_HEADER_COLOR));
        getConfig().setBrowserHeaderTextColor(
                getDeviceConfig(CONFIG_BROWSER_HEADER_TEXT_COLOR)
                        .equalsIgnoreCase("DEFAULT")
                        ? null
                        : getDeviceConfig(CONFIG_BROWSER_HEADER_TEXT_COLOR));
        getConfig().setBrowserHeaderImageColor(
                getDeviceConfig(CONFIG_BROWSER_HEADER_IMAGE_COLOR)
                        .equalsIgnoreCase("DEFAULT")
                        ? null
                        : getDeviceConfig(CONFIG_BROWSER_HEADER_IMAGE_COLOR));
        getConfig().setBrowserShowHostname(
                getBooleanDeviceConfig(CONFIG_BROWSER_SHOW_HOSTNAME));
        getConfig().setBrowserShowLogoutButton(
                getBooleanDeviceConfig(CONFIG_BROWSER_SHOW_LOGOUT_BUTTON));
        getConfig().setBrowserShowBackButton(
                getBooleanDeviceConfig(CONFIG_BROWSER_SHOW_BACK_BUTTON));
        // Unlike the other "DEFAULT" keys, the guest label maps to a localized message rather than
        // to null.
        getConfig().setGuestAccessLabel(
                getDeviceConfig(CONFIG_GUEST_ACCESS_LABEL)
                        .equalsIgnoreCase("DEFAULT")
                        ? Messages.getString(DEVICE_WEB_MESSAGES_CLASS,
                                "device.web.login.guest")
                        : getDeviceConfig(CONFIG_GUEST_ACCESS_LABEL));
        getConfig().setBrowserShowDebugScreen(
                getBooleanDeviceConfig(CONFIG_BROWSER_SHOW_DEBUG_SCREEN));
        getConfig().setBrowserFunctionVersion(
                getDeviceConfig(CONFIG_BROWSER_FUNCTION_VERSION)
                        .equalsIgnoreCase("DEFAULT")
                        ? null
                        : getDeviceConfig(CONFIG_BROWSER_FUNCTION_VERSION));
        getConfig().setBrowserScanAppFunctionVersion(
                getDeviceConfig(CONFIG_BROWSER_SCAN_APP_FUNCTION_VERSION)
                        .equalsIgnoreCase("DEFAULT")
                        ? null
                        : getDeviceConfig(CONFIG_BROWSER_SCAN_APP_FUNCTION_VERSION));
        // A default of true applies when the stored value is not an explicit boolean, for example
        // the "DEFAULT" written by readAndVerifyConfiguration.
        getConfig().setBrowserFastLoginFlowEnabled(
                getBooleanDeviceConfig(CONFIG_BROWSER_FAST_LOGIN_FLOW_ENABLED, true));
        getConfig().setScanPromptCheckboxChecked(
                getBooleanDeviceConfig(CONFIG_SCAN_PROMPT_CHECKBOX_CHECKED, true));
        getConfig().setScanAdditionalPagesCheckboxChecked(
                getBooleanDeviceConfig(CONFIG_SCAN_ADDITIONAL_PAGES_CHECKED, true));
        getConfig().setAutoSubmitAtLogin(
                getBooleanDeviceConfig(CONFIG_ENABLE_AUTO_SUBMIT_AT_LOGIN, true));
        getConfig().setChromiumPopupKeyboard(
                getBooleanDeviceConfigOrDefault(CONFIG_BROWSER_CHROMIUM_POPUP_KEYBOARD, true));
        getConfig().setSuppressHomeScreen(
                getBooleanDeviceConfig(CONFIG_BROWSER_SUPPRESS_HOME_SCREEN, false));
        getConfig().setShowSha1Message(
                getBooleanDeviceConfigOrDefault(CONFIG_BROWSER_SHOW_SHA1_MESSAGE, true));
        getConfig().setIntegratedScanningCompactPdf(
                getBooleanDeviceConfig(CONFIG_BROWSER_INTEGSCAN_COMPACTPDF, false));
        getConfig().setIntegratedScanningMergePdf(
                getBooleanDeviceConfigOrDefault(CONFIG_BROWSER_INTEGSCAN_MERGEPDF, false));
        getConfig().setIntegratedScanningMergeTiff(
                getBooleanDeviceConfigOrDefault(CONFIG_BROWSER_INTEGSCAN_MERGETIFF, false));
        // The button titles are passed as stored, so "DEFAULT" is not turned into null here.
        getConfig().setBrowserDeviceFunctionButtonTitle(
                getDeviceConfig(CONFIG_BROWSER_DEVICE_FUNCTION_BUTTON_TITLE));
        getConfig().setBrowserIntegratedScanningButtonTitle(
                getDeviceConfig(CONFIG_BROWSER_INTEGRATED_SCANNING_BUTTON_TITLE));
        getConfig().setUserSelectionLocales(
                getDeviceAPI().getLanguageSelectionLocales(getDeviceId()));
        getConfig().setDeleteJobOnInsufficientCredit(
                getBooleanDeviceConfig(CONFIG_DELETE_JOB_ON_INSUFFICIENT_CREDIT, false));
    }

    @Override
    public void readAndVerifyConfiguration() {
        super.readAndVerifyConfiguration();
        verifyConfigWithDefault(CONFIG_ACCOUNTS_INITIAL_TAB, "DEFAULT");
        verifyConfigWithDefault(CONFIG_SHOW_RELEASE, "Y");
        verifyConfigWithDefault(CONFIG_RELEASE_SHOW_COST, "Y");
        verifyConfigWithDefault(CONFIG_RELEASE_LIST_FORMAT, "DEFAULT");
        verifyConfigWithDefault(CONFIG_FORCE_DUPLEX_BY_DEFAULT, "N");
        verifyConfigWithDefault(CONFIG_FORCE_GRAYSCALE_BY_DEFAULT, "N");
        // Width and height accept 0 to 2048 with a default of 0. The value 0 is the auto-detect
        // signal used by getScreenWidth and getScreenHeight.
        verifyConfigWithDefault(CONFIG_BROWSER_SCREEN_WIDTH, 0, 2048, 0);
        verifyConfigWithDefault(CONFIG_BROWSER_SCREEN_HEIGHT, 0, 2048, 0);
        // Connection timeout in seconds, limited to 1 to 300 with a default of 60.
        verifyConfigWithDefault(CONFIG_BROWSER_CONNECTION_TIMEOUT, 1, 300, 60);
        verifyConfigWithDefault(CONFIG_BROWSER_SHOW_STATUS_BAR, "N");
        verifyConfigWithDefault(CONFIG_BROWSER_HEADER_COLOR, "DEFAULT");
        verifyConfigWithDefault(CONFIG_BROWSER_HEADER_TEXT_COLOR, "DEFAULT");
        verifyConfigWithDefault(CONFIG_BROWSER_HEADER_IMAGE_COLOR, "DEFAULT");
        verifyConfigWithDefault(CONFIG_BROWSER_SHOW_HOSTNAME, "N");
        verifyConfigWithDefault(CONFIG_BROWSER_SHOW_LOGOUT_BUTTON, "Y");
        verifyConfigWithDefault(CONFIG_BROWSER_SHOW_BACK_BUTTON, "Y");
        verifyConfigWithDefault(CONFIG_GUEST_ACCESS_LABEL, "DEFAULT");
        verifyConfigWithDefault(CONFIG_BROWSER_FAST_LOGIN_FLOW_ENABLED, "DEFAULT");
        verifyConfigWithDefault(CONFIG_SCAN_PROMPT_CHECKBOX_CHECKED, "Y");
        verifyConfigWithDefault(CONFIG_SCAN_ADDITIONAL_PAGES_CHECKED, "Y");
        verifyConfigWithDefault(CONFIG_ENABLE_AUTO_SUBMIT_AT_LOGIN, "Y");
        verifyConfigWithDefault(CONFIG_BROWSER_CHROMIUM_POPUP_KEYBOARD, "DEFAULT");
        verifyConfigWithDefault(CONFIG_BROWSER_INTEGSCAN_COMPACTPDF, "DEFAULT");
        verifyConfigWithDefault(CONFIG_BROWSER_INTEGSCAN_MERGEPDF, "DEFAULT");
        verifyConfigWithDefault(CONFIG_BROWSER_INTEGSCAN_MERGETIFF, "DEFAULT");
        // i-Option defaults to on only for a device created moments ago. Existing devices keep
        // "DEFAULT", which is why isIOptionEnabledByDefault is called on every configuration read.
        String ioption = isIOptionEnabledByDefault() ? "Y" : "DEFAULT";
        verifyConfigWithDefault(CONFIG_BROWSER_ENABLED, ioption);
        verifyConfigWithDefault(CONFIG_BROWSER_SUPPRESS_HOME_SCREEN, "DEFAULT");
        verifyConfigWithDefault(CONFIG_BROWSER_SHOW_SHA1_MESSAGE, "DEFAULT");
        verifyConfigWithDefault(CONFIG_BROWSER_DEVICE_FUNCTION_BUTTON_TITLE, "DEFAULT");
        verifyConfigWithDefault(CONFIG_BROWSER_INTEGRATED_SCANNING_BUTTON_TITLE, "DEFAULT");
        verifyConfigWithDefault(CONFIG_DELETE_JOB_ON_INSUFFICIENT_CREDIT, "DEFAULT");
        verifyConfigWithDefault(CONFIG_BROWSER_CUSTOM_LOGO_FILENAME, CUSTOM_LOGO_DEFAULT_FILENAME);
    }

    private boolean isIOptionEnabledByDefault() {
        Date createdDate = getDeviceUtilities()
                .getPrinterCreatedDate(getDeviceId());
        if (createdDate != null) {
            // Only enable this option by default on newly created devices.
            long mins = DateTimeUtils.minutesBetween(new Date(), createdDate);
            // Two minutes or less between now and the printer's created date counts as newly
            // created. Without a created date the answer is always false.
            if (mins <= 2) {
                logger.debug("Enabling i-Option by default on newly created device: {}",
                        getDeviceUtilities().getPrinterObjectToString(getDeviceId()));
                return true;
            }
        }
        return false;
    }
}
