/*
 * Adapts the shared login flow to one device family by resolving a DeviceSession for the current
 * request through DeviceSessionUtil and SharpOsaN2Manager, then acting on it. When native
 * card-reader authentication is on and the reader is locked, the pre-login hooks check the card
 * first. On a card error they store a message in the session and show the device's top-level
 * screen instead of the login page. showLoginScreenInternal later moves that stored message into
 * the model and clears it, so the DeviceSession carries state between requests. After login,
 * deviceLogin settles the user's locale, records the login and updates the device status, while
 * most other hooks read per-device options through keys built by ConfigUtil.
 */
package com.brarorex.device.web.sharposan2.controller;

import biz.papercut.pcng.util.tuple.Pair;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.LoginController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.SharpOsaN2ServerConstants;
import com.brarorex.device.web.sharposan2.resource.SharpOsaN2CharacterInputType;
import com.brarorex.device.web.sharposan2.resource.SharpOsaN2Template;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AuthResponse;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.CardIDAuthResponse;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.service.TransactionHelper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@SharpOsaN2Controller
public class SharpOsaN2LoginController extends LoginController {

    /**
     * Model attribute names read by the login view. They are package-private so other classes in
     * this package can use the same names.
     */
    private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2LoginController.class);
    static final String READ_CARD_AS_KEY_PRESS_ENABLED_ATTR = "readCardAsKeyPressEnabled";
    static final String CARD_NO_ENDS_WITH_NEW_LINE_ATTR = "cardNumberEndsWithNewLine";

    /**
     * Looks up device sessions and performs the login, status, screen and scan-configuration
     * actions that the hooks below ask for.
     */
    private final SharpOsaN2Manager sharpOsaN2Manager;

    @Autowired
    protected SharpOsaN2LoginController(final ExtDeviceAPI extDeviceAPI,
                                        final ExtDeviceReleaseAPI extDeviceReleaseAPI,
                                        @SharpOsaN2 final DeviceResources resources,
                                        @SharpOsaN2 final DeviceStyle style,
                                        final MessageSource messageSource,
                                        final UserSession userSession,
                                        final EventBus eventBus,
                                        final ResourceConfig resourceConfig,
                                        final HttpServletRequest httpServletRequest,
                                        final SharpOsaN2Manager sharpOsaN2Manager,
                                        final TransactionHelper transactionHelper) {

        super(
            extDeviceAPI,
            extDeviceReleaseAPI,
            resources,
            style,
            messageSource,
            userSession,
            eventBus,
            resourceConfig,
            httpServletRequest,
            transactionHelper);
        this.sharpOsaN2Manager = sharpOsaN2Manager;
    }

    /**
     * Always false, so this controller never reports the device as busy, whatever the ID.
     */
    protected boolean isDeviceBusy(final long deviceId) {

        return false;
    }

    /**
     * Does nothing when the request resolves to no device session. Otherwise the user's locale is
     * settled before the manager records the login against the request's UI session ID, which is
     * passed as null when absent. The status text is built in the server's default locale, not the
     * user's, with the username as its only argument.
     */
    protected void deviceLogin(final Locale locale, final long deviceId, final String username, final RedirectAttributes redirectAttrs, final AuthResponse authResponse) {

        //retrieve userLocale from session and set userLocale

        DeviceSessionUtil.getSession(sharpOsaN2Manager, servletRequest)
                         .ifPresent(deviceSession -> {
                             setUserSessionLocale(username, deviceSession);
                             sharpOsaN2Manager.login(deviceSession, username, DeviceSessionUtil.getUiSessionId(servletRequest).orElse(null));
                             sharpOsaN2Manager.updateDeviceStatus(
                                            deviceSession,

                                            getMessage("sharp-osa-n2.device-status.user-logged-in", Locale.getDefault(), new Object[]{username}));
                         });
    }

    /**
     * Runs only when language selection is enabled for the session's device and the username is
     * not blank, and returns early for auto-login or guest logins. A locale already held by the
     * session is saved as the user's default. With none held, the user's stored default is loaded
     * into the session instead, so the two agree either way.
     */
    private void setUserSessionLocale(final String username, final DeviceSession deviceSession) {
        if (extDeviceAPI.isLanguageSelectionEnabled(deviceSession.getPapercutDeviceId()) && !StringUtils.isBlank(username)) {
            AuthenticationOptions authOptions = extDeviceAPI.getAuthenticationOptions(deviceSession.getPapercutDeviceId());
            if (authOptions.isEnableAutoLogin() || userSession.isGuestLogin()) {
                return;
            }

            if (deviceSession.getUserLocale() != null) {
                extDeviceAPI.setUserDefaultLocale(username, deviceSession.getUserLocale());
            } else {
                deviceSession.setUserLocale(extDeviceAPI, extDeviceAPI.getUserDefaultLocale(username), userSession);
            }
        }
    }

    /**
     * Without a device session nothing intervenes. An empty PIN is passed because no PIN is part
     * of this step, and a null card number is treated below the same as an empty one.
     */
    protected Optional<String> beforeShowLoginScreen(final long deviceId, @Nullable final String cardNumber, final RedirectAttributes redirectAttributes) {
        Optional<DeviceSession> optionalSession = DeviceSessionUtil.getSession(sharpOsaN2Manager, servletRequest);

        if (optionalSession.isEmpty()) {
            return Optional.empty();
        }

        DeviceSession session = optionalSession.get();
        return showTopScreenIfCardReaderLocked(deviceId, cardNumber, "", session);
    }

    /**
     * Same session check as beforeShowLoginScreen, but it forwards the entered card number and the
     * PIN, which may be null.
     */
    protected Optional<String> beforeLoginWithCard(final long deviceId, final String cardNumber, @Nullable final String pin, final RedirectAttributes redirectAttributes) {
        Optional<DeviceSession> optionalSession = DeviceSessionUtil.getSession(sharpOsaN2Manager, servletRequest);

        if (optionalSession.isEmpty()) {
            return Optional.empty();
        }

        DeviceSession session = optionalSession.get();
        return showTopScreenIfCardReaderLocked(deviceId, cardNumber, pin, session);
    }

    /**
     * Applies only when the session uses native card-reader authentication and its reader is
     * locked; otherwise it returns empty and leaves the normal flow alone. A missing or empty card
     * number shows the top-level screen, which the log line ties to unlocking the reader, and
     * returns the empty template path. Otherwise the card is checked: a PIN_REQUIRED status yields
     * empty, while any failing status outside the accepted set stores its error message, shows the
     * top-level screen and returns the empty template.
     */
    private Optional<String> showTopScreenIfCardReaderLocked(final long deviceId, final String cardNumber, @Nullable final String pin, DeviceSession session) {
        if (!session.isNativeCardReaderAuthenticationEnabled() || !session.isCardReaderLocked()) {
            return Optional.empty();
        }

        if (cardNumber == null || cardNumber.isEmpty()) {
            logger.debug("Showing top level screen to unlock card reader on device ID {}", deviceId);
            sharpOsaN2Manager.showTopLevelScreen(session);
            return Optional.of(SharpOsaN2Template.EMPTY.getPath());
        }

        // Authenticates without logging, and the result is used here only to decide whether an
        // error message is needed.
        CardIDAuthResponse resp = extDeviceAPI.authenticateUserWithCardNoLogging(deviceId, cardNumber, pin);

        if (!errorMessageNotRequired(resp)) {
            logger.debug("Card number {} will return an error message, showing top level screen to unlock card reader on device ID {}", cardNumber, deviceId);
            // The message waits in the session until showLoginScreenInternal moves it into the
            // model.
            session.setCardNumberErrorMessage(getErrorMessage(resp));
            sharpOsaN2Manager.showTopLevelScreen(session);
            return Optional.of(SharpOsaN2Template.EMPTY.getPath());
        }
        return Optional.empty();
    }

    /**
     * True for success and for the three statuses that ask for a card association, a new PIN or a
     * PIN. Any other status counts as an error that needs a message.
     */
    private boolean errorMessageNotRequired(CardIDAuthResponse resp) {
        return resp.isSuccess() ||
               CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_REQUEST_ASSOCIATION.equals(resp.getStatus()) ||
               CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED.equals(resp.getStatus()) ||
               CardIDAuthResponse.CardIDAuthStatus.PIN_REQUIRED.equals(resp.getStatus());
    }

    @Override
    protected String showLoginScreenInternal(final Model model, final long deviceId, final Locale locale) {
        // The base template is resolved first, and this method only adds model attributes around
        // it.
        String template = super.showLoginScreenInternal(model, deviceId, locale);

        AuthenticationOptions auth = extDeviceAPI.getAuthenticationOptions(deviceId);
        DeviceSessionUtil.getSession(sharpOsaN2Manager, servletRequest)
                         .ifPresent(deviceSession -> {
                             // The message is shown only once: it is copied to the model and then
                             // reset to "", so a later render of the login screen does not show it
                             // again.
                             if (!deviceSession.getCardNumberErrorMessage().isEmpty()) {
                                 model.addAttribute("errorMessage",
                                                    deviceSession.getCardNumberErrorMessage());
                                 deviceSession.setCardNumberErrorMessage("");
                             }
                         });

        // Card-related attributes are added only when card login is allowed for the device.
        if (auth.isAllowLoginByCard()) {
            // True when no session is found or when the session does not use native card-reader
            // authentication. A session with native authentication on gives false.
            boolean isReadCardAsKeyPressEnabled = DeviceSessionUtil.getSession(sharpOsaN2Manager, servletRequest)
                         .map(deviceSession -> !deviceSession.isNativeCardReaderAuthenticationEnabled())
                         .orElse(true);
            model.addAttribute(READ_CARD_AS_KEY_PRESS_ENABLED_ATTR, isReadCardAsKeyPressEnabled);

            // A boolean device option telling the view whether card numbers end with a new line.
            model.addAttribute(
                CARD_NO_ENDS_WITH_NEW_LINE_ATTR,
                getDeviceConfigBoolean(
                    deviceId,
                    ConfigUtil.getDeviceConfigKey(
                        deviceId,
                        SharpOsaN2ConfigOption.CARD_NUMBER_ENDS_WITH_NEWLINE,
                        extDeviceAPI)));

            // Refreshes the session's UI session ID from the request, passing null when the
            // request has none.
            DeviceSessionUtil.getSession(sharpOsaN2Manager, servletRequest).ifPresent(
                    deviceSession -> sharpOsaN2Manager.updateUiSessionId(
                            deviceSession,
                            DeviceSessionUtil.getUiSessionId(servletRequest).orElse(null)));
        }



        return template;
    }

    protected String getLoginLayoutTemplate() {

        return SharpOsaN2ServerConstants.LOGIN_LAYOUT;
    }

    /**
     * The label comes straight from the per-device GUEST_ACCESS_LABEL option; the locale plays no
     * part in the lookup.
     */
    public Optional<String> getGuestAccessButtonLabelOverride(final Locale locale, final long deviceId) {

        return getDeviceConfig(deviceId, ConfigUtil.getDeviceConfigKey(deviceId, SharpOsaN2ConfigOption.GUEST_ACCESS_LABEL, extDeviceAPI));
    }

    /**
     * Each of these flags reads one boolean device option under the key that ConfigUtil builds
     * from the device ID and the option.
     */
    protected boolean isShowDeviceFunctionsAtLogin(final long deviceId) {
        return getDeviceConfigBoolean(deviceId, ConfigUtil.getDeviceConfigKey(deviceId, SharpOsaN2ConfigOption.DEVICE_FUNCTIONS_ON_LOGIN, extDeviceAPI));
    }

    protected boolean isDirectToPrintRelease(final long deviceId) {
        return getDeviceConfigBoolean(deviceId, ConfigUtil.getDeviceConfigKey(deviceId, SharpOsaN2ConfigOption.DIRECT_TO_RELEASE_PAGE, extDeviceAPI));
    }

    protected boolean isSkipPrintReleaseWhenNoPrintJobs(final long deviceId) {
        return getDeviceConfigBoolean(deviceId, ConfigUtil.getDeviceConfigKey(deviceId, SharpOsaN2ConfigOption.SKIP_RELEASE_WITH_NO_JOBS, extDeviceAPI));
    }

    /**
     * False when the request has no device session; otherwise the manager's result for that
     * session.
     */
    protected boolean reconfigureIntegratedScanning() {
        return DeviceSessionUtil.getSession(sharpOsaN2Manager, servletRequest)
                .map(sharpOsaN2Manager::reconfigureIntegratedScanning)
                .orElse(false);
    }

    /**
     * When the ID_NUMBER_PAD option is on, the ID field gets an "istyle" attribute set to
     * NUMERIC_INPUT_1's value; otherwise the base class decides.
     */
    @Override
    protected Optional<Pair<String, String>> getIdFieldCustomHtmlAttribute(final long deviceId) {
        return getDeviceConfigBoolean(deviceId, ConfigUtil.getDeviceConfigKey(deviceId, SharpOsaN2ConfigOption.ID_NUMBER_PAD, extDeviceAPI))
            ? Optional.of(Pair.from("istyle", SharpOsaN2CharacterInputType.NUMERIC_INPUT_1.getIStyle()))
            : super.getIdFieldCustomHtmlAttribute(deviceId);
    }

    /**
     * Same rule for the PIN field, driven by the PIN_NUMBER_PAD option.
     */
    @Override
    protected Optional<Pair<String, String>> getPinFieldCustomHtmlAttribute(final long deviceId) {
        return getDeviceConfigBoolean(deviceId, ConfigUtil.getDeviceConfigKey(deviceId, SharpOsaN2ConfigOption.PIN_NUMBER_PAD, extDeviceAPI))
            ? Optional.of(Pair.from("istyle", SharpOsaN2CharacterInputType.NUMERIC_INPUT_1.getIStyle()))
            : super.getPinFieldCustomHtmlAttribute(deviceId);
    }
}
