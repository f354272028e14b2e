/*
 * Adapts the shared login flow for these devices. It builds the extra login-screen model: enabled
 * copy, scan and fax functions, card swipe, sleep and keyboard options, and a JSON pricing model.
 * It also picks the locale the screen is shown in, and after a successful login it updates the
 * device status and settles the user's locale. Device settings come through RicohUtils and
 * ExtDeviceAPI. The per-device locale in RicohDeviceLocale ties this class to the
 * language-selection and logout controllers. The base LoginController drives the call order, and
 * most overrides here just answer flow questions from device configuration.
 */
package com.brarorex.device.web.ricoh.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.LoginController;
import com.brarorex.device.web.ricoh.RicohConfigOption;
import com.brarorex.device.web.ricoh.RicohDeviceLocale;
import com.brarorex.device.web.ricoh.resource.RicohDeviceResources;
import com.brarorex.device.web.ricoh.resource.RicohDeviceStyle;
import com.brarorex.device.web.ricoh.util.RicohPriceLine;
import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.PerPageCostModel;
import com.brarorex.server.lang.ext.device.AuthResponse;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.JobType;
import com.brarorex.server.lang.service.TransactionHelper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@RicohController
public class RicohLoginController extends LoginController {

    private static final Logger logger = LoggerFactory.getLogger(LoginController.class);

    /**
     * File name resolved against the device resources to give the single card-login script path.
     */
    private static final String CARD_AUTH_SCRIPT_SOURCE = "card-auth.js";

    /**
     * View name that getLoginLayoutTemplate returns in place of the base layout.
     */
    private static final String CUSTOM_LOGIN_LAYOUT = "ricoh/login/login-layout";
    private final RicohUtils ricohUtils;
    private final RicohDeviceLocale deviceLocale;
    private final RicohDeviceResources deviceResources;

    @Autowired
    public RicohLoginController(
            final ExtDeviceAPI extDeviceAPI,
            final ExtDeviceReleaseAPI extDeviceReleaseAPI,
            final RicohDeviceResources resources,
            final RicohDeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig,
            final HttpServletRequest servletRequest,
            final TransactionHelper transactionHelper,
            final RicohUtils ricohUtils,
            final RicohDeviceLocale deviceLocale) {
        super(
                extDeviceAPI,
                extDeviceReleaseAPI,
                resources,
                style,
                messageSource,
                userSession,
                eventBus,
                resourceConfig,
                servletRequest,
                transactionHelper);
        this.ricohUtils = ricohUtils;
        this.deviceLocale = deviceLocale;
        this.deviceResources = resources;
    }

    @Override
    protected List<String> getCardLoginJavaScriptSources() {
        return Collections.singletonList(deviceResources.getScriptSourcePath(CARD_AUTH_SCRIPT_SOURCE));
    }

    @Override
    protected void deviceLogin(
            final Locale locale,
            final long deviceId,
            final String username,
            final RedirectAttributes redirectAttrs,
            final AuthResponse authResponse) {

        // Logs the session id from RicohUtils, then sets the device status with the flag true. The
        // status message is rendered in the JVM default locale, not the user's. The user's locale
        // is settled last, after the status update.
        logger.debug("[{}] User '{}' logged in to device {}.", ricohUtils.getLoggableSessionId(servletRequest), username, deviceId);
        extDeviceAPI.updateDeviceStatus(deviceId,
                true,
                getMessage("ricoh.device-status.user-logged-in", Locale.getDefault(), username));

        setUserSessionLocale(username, deviceId);
    }

    @Override
    protected Optional<String> beforeShowLoginScreen(long deviceId, String cardNumber, RedirectAttributes redirectAttributes) {
        return super.beforeShowLoginScreen(deviceId, cardNumber, redirectAttributes);
    }

    @Override
    protected String showLoginScreenInternal(final Model model, final long deviceId, final Locale locale) {
        // A locale chosen earlier on the language screen wins; otherwise the device's configured
        // locale from RicohUtils is used. This locale, not the request locale, becomes the user
        // locale and is also passed to the base method at the end.
        Locale loginLocale = deviceLocale.getDeviceLocale(deviceId) != null ? deviceLocale.getDeviceLocale(deviceId) :
                ricohUtils.getLocale(deviceId);

        extDeviceAPI.setUserLocale(deviceId, loginLocale);
        model.addAttribute("logUploadEnabled", getServerConfigBoolean("system.enable-debug"));
        // The function flags let the login screen offer only the copy, scan and fax options that
        // the device reports.
        Set<ExtDeviceFunction> supportedFunctions = extDeviceAPI.getDeviceFunctions(deviceId);
        model.addAttribute("copyEnabled", supportedFunctions.contains(ExtDeviceFunction.COPIER));
        model.addAttribute("scanEnabled", supportedFunctions.contains(ExtDeviceFunction.SCANNER));
        model.addAttribute("faxEnabled", supportedFunctions.contains(ExtDeviceFunction.FAX));
        model.addAttribute("cardSwipeEnabled", extDeviceAPI.getAuthenticationOptions(deviceId).isAllowLoginByCard());
        model.addAttribute("isAllowSleep", ricohUtils.getDeviceConfigBoolean(deviceId, RicohConfigOption.CARD_READER_ALLOW_SLEEP));

        // Paper sizes and the limit reference size are looked up with the device's configured
        // locale, not the screen locale. The pricing data therefore does not depend on the
        // language the user picked.
        Locale copyLocale = ricohUtils.getLocale(deviceId);

        // One price line per supported paper size, in the order getSupportedPaperSizes returns
        // them; two sizes give a list of two lines.
        List<RicohPriceLine> copyPriceLines =
                ricohUtils
                        .getSupportedPaperSizes(copyLocale).stream()
                        .map(pSize -> ricohUtils.getPriceLine(deviceId, pSize))
                        .collect(Collectors.toList());
        PerPageCostModel scanModel = extDeviceAPI.getJobCostModel(deviceId, null, null, JobType.SCAN);
        PerPageCostModel faxModel = extDeviceAPI.getJobCostModel(deviceId, null, null, JobType.FAX);

        String referenceSize = ricohUtils.getLimitReferencePaperSize(deviceId, copyLocale).getName();
        boolean referenceDuplex = ricohUtils.getDeviceConfigBoolean(deviceId, CommonConfigOption.LIMIT_REFERENCE_DUPLEX);
        // The copy overrun offset falls back to 0 pages when it is not configured.
        int copyStopPageOffset = ricohUtils.getDeviceConfigInt(deviceId, RicohConfigOption.COPY_OVERRUN_OFFSET_PAGES, 0);

        RicohChargingModelsDto ricohChargingModelsDto = new RicohChargingModelsDto(copyPriceLines, scanModel, faxModel, referenceSize, referenceDuplex, copyStopPageOffset);

        // If serialization fails, the error is logged and chargingModel is still added as an empty
        // string. The page then renders without pricing data instead of the request failing.
        ObjectMapper objectMapper = new ObjectMapper();
        String chargingModelJson = "";
        try {
            chargingModelJson = objectMapper.writeValueAsString(ricohChargingModelsDto);

        } catch (JsonProcessingException e) {
            logger.error("Unable to convert ChargingModelsDto to json", e);
        }

        model.addAttribute("chargingModel", chargingModelJson);
        model.addAttribute(
                "AAAEnabled",
                ricohUtils.getDeviceConfigBoolean(deviceId, RicohConfigOption.AAA_AUTHENTICATION_ENABLED));
        model.addAttribute("useNumericInputForId", ricohUtils.getDeviceConfigBoolean(deviceId, CommonConfigOption.USE_NUMERIC_INPUT_FOR_ID));
        model.addAttribute(
                "optimizeUsernameForEmail",
                ricohUtils.getDeviceConfigBoolean(deviceId, RicohConfigOption.SOFT_KEYBOARD_USERNAME_OPTIMIZE_FOR_EMAIL_ADDRESS));

        // When applicationInfo is already in the model and an installed binary version is
        // configured, the version is appended: base text B and version X give "B vX". Otherwise
        // the attribute is left unchanged.
        String baseInfo = (String) model.asMap().get("applicationInfo");
        if (baseInfo != null) {
            ricohUtils
                    .getDeviceConfig(deviceId, RicohConfigOption.INSTALLED_BINARY_VERSION)
                    .ifPresent(version -> model.addAttribute("applicationInfo", baseInfo + " v" + version));
        }

        // Passes loginLocale rather than the request locale, so the base screen uses the locale
        // chosen above.
        return super.showLoginScreenInternal(model, deviceId, loginLocale);
    }

    @Override
    protected boolean isDeviceBusy(final long deviceId) {
        // Always reports the device as not busy, whatever its state.
        return false;
    }

    @Override
    public Optional<String> getGuestAccessButtonLabelOverride(final Locale locale, final long deviceId) {
        // Empty when the device has no GUEST_ACCESS_LABEL setting.
        return ricohUtils.getDeviceConfig(deviceId, CommonConfigOption.GUEST_ACCESS_LABEL);
    }

    @Override
    protected boolean isShowDeviceFunctionsAtLogin(final long deviceId) {
        return ricohUtils.getDeviceConfigBoolean(deviceId, CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN);
    }

    @Override
    protected boolean isDirectToPrintRelease(final long deviceId) {
        return ricohUtils.getDeviceConfigBoolean(deviceId, CommonConfigOption.DIRECT_TO_RELEASE_PAGE);
    }

    @Override
    protected boolean isSkipPrintReleaseWhenNoPrintJobs(final long deviceId) {
        return ricohUtils.getDeviceConfigBoolean(deviceId, CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS);
    }

    @Override
    protected String getLoginLayoutTemplate() {
        return CUSTOM_LOGIN_LAYOUT;
    }

    /**
     * Runs only when language selection is on, the username is not blank, auto-login is off and
     * the session is not a guest login. If a locale was picked before login, it is saved as the
     * user's default locale. Otherwise the user locale falls back in turn to the user's saved
     * default, then the device's configured locale, then the JVM default, and the personal account
     * is then loaded for that locale.
     */
    private void setUserSessionLocale(final String username, final Long deviceId) {
        if (extDeviceAPI.isLanguageSelectionEnabled(deviceId) && !StringUtils.isBlank(username)) {
            AuthenticationOptions authOptions = extDeviceAPI.getAuthenticationOptions(deviceId);

            if (!authOptions.isEnableAutoLogin() && !userSession.isGuestLogin()) {
                if (deviceLocale.getDeviceLocale(deviceId) != null) {
                    extDeviceAPI.setUserDefaultLocale(username, deviceLocale.getDeviceLocale(deviceId));
                } else {
                    extDeviceAPI.setUserLocale(deviceId,
                            extDeviceAPI.getUserDefaultLocale(username) != null ? extDeviceAPI.getUserDefaultLocale(username) :
                                    ricohUtils.getLocale(deviceId) == null ? Locale.getDefault() : ricohUtils.getLocale(deviceId));
                    // Looks up the personal account with the user locale set just above. An empty
                    // result leaves the session's account as it was.
                    extDeviceAPI.getPersonalAccount(userSession.getUsername(), extDeviceAPI.getUserLocale(deviceId), deviceId)
                            .ifPresent(userSession::setPersonalAccount);
                }
            }
        }
    }
}
