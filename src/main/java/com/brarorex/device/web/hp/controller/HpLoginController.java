package com.brarorex.device.web.hp.controller;

import biz.papercut.pcng.util.tuple.Pair;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.LoginController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpOxpEntExtDevice;
import com.brarorex.device.web.hp.HpOxpExtDevice;
import com.brarorex.device.web.hp.HpSecurityProvider;
import com.brarorex.device.web.hp.auth.HpAuthInfo;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.hp.resource.HpDeviceStyle;
import com.brarorex.device.web.hp.ui.HpUiContextCache;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.session.ChargingSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AuthResponse;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.SharedAccount;
import com.brarorex.server.lang.ext.device.UserDetails;
import com.brarorex.server.lang.service.TransactionHelper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Login for HP devices.
 * <p/>
 * Note HP does not use the normal SSO flow. Instead, it requires that authentication is done by replying to the HTTP
 * OXP request containing the auth context id.
 */
@HpController
public class HpLoginController extends LoginController {

    private static final Logger logger = LoggerFactory.getLogger(HpLoginController.class);

    /**
     * Name of request attribute being used for storing the current {@code AuthenticationContextId}.
     */
    private static final String AUTH_CONTEXT_ID_ATTRIB = "authContextId";

    /**
     * HTTP header used for retrieving the current authentication context id.
     */
    private static final String AUTH_CONTEXT_ID_HEADER = "OXPd.AuthenticationContextId";

    /**
     * Attribute pairs for the login form: a numeric PIN field gets type=number, and a masked
     * numeric ID field gets the disc text-security style so its digits are hidden.
     */
    private static final String INPUT_FIELD_TYPE_ATTR = "type";
    private static final String INPUT_FIELD_TYPE_NUMBER = "number";
    private static final String INPUT_FIELD_STYLE_ATTR = "style";
    private static final String INPUT_FIELD_STYLE_SECURITY = "-webkit-text-security: disc";

    /**
     * Marks the user session once the direct-to-release page has been shown; any non-null value
     * counts as visited.
     */
    private static final String DPR_VISITED_ATTRIBUTE = "dprVisited";

    private final HpAuthenticationState authState;
    private final HpUiContextCache uiContextCache;
    private final HttpServletRequest request;
    private final HpSecurityProvider securityProvider;

    @Autowired
    public HpLoginController(
            final ExtDeviceAPI extDeviceAPI,
            final ExtDeviceReleaseAPI extDeviceReleaseAPI,
            @Hp final DeviceResources resources,
            @Hp final HpDeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig,
            final HpAuthenticationState authState,
            final HpUiContextCache uiContextCache,
            final HttpServletRequest request,
            final HpSecurityProvider securityProvider,
            final TransactionHelper transactionHelper) {

        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus, resourceConfig,
                request, transactionHelper);

        this.authState = authState;
        this.uiContextCache = uiContextCache;
        this.request = request;
        this.securityProvider = securityProvider;
    }

    /**
     * HP uses HTTP, so we have to keep track of the particular device that the user is logged into, and also return the
     * token that's associated with it.
     */
    @SuppressWarnings("squid:S107") // Too many parameters
    @Override
    protected void deviceLogin(
            final Locale locale,
            final long deviceId,
            final String username,
            final RedirectAttributes redirectAttrs,
            final AuthResponse authResponse) {

        // since HP device clears out his web browser preferences (like cookies), make a secure login token
        // so that on redirect back from our server, we can map back to the arpc session
        String loginToken = securityProvider.saveSession(userSession);
        // The token travels as a query parameter, not a cookie. isDirectToPrintRelease reads it
        // back under the same "login-token" name.
        redirectAttrs.addAttribute("login-token", loginToken);

        UserDetails userDetails =
                extDeviceAPI.getUserDetails(userSession.getDeviceId(), userSession.getUsername());

        // keep track of the device logged in to.
        HpAuthInfo authInfo = new HpAuthInfo(deviceId, username, loginToken, userDetails,
                authResponse.getAutoReleasedJobs());

        // Runs after the token is saved because the auth info carries it, tying this device login
        // to the saved session.
        authState.loginSuccess(authInfo);

        // Charges an account right away only when no account choice is needed and either
        // confirmation is off or the user is a guest. Otherwise no account is charged here.
        if (!isAccountSelectionRequired()
                && (!isAccountConfirmationEnabled()
                    || userSession.isGuestLogin())) {

            // In this branch an account is needed to build the charging settings; a null would
            // throw at isDefaultInvoicing.
            SharedAccount allocatedAccount = autoSelectAllocatedAccount();
            whenAccountSelected(new ChargingSettings(allocatedAccount,
                    null,
                    allocatedAccount.isDefaultInvoicing()));
        }
    }

    /**
     * HP sends an AuthenticationContext in the header. We need to authenticate this with the elevated user on that
     * context. Therefore, we need to remember which device requested it.
     */
    @Override
    protected Optional<String> beforeShowLoginScreen(
            final long deviceId,
            final String cardNumber,
            final RedirectAttributes redirectAttributes) {

        // First, store the AuthenticationContext for whatever flows we go through, in our session.
        // this will be used to loginWithAuthContext when doing login
        String authContextId = request.getHeader(AUTH_CONTEXT_ID_HEADER);
        // A missing header stores null, which under the servlet API removes any earlier context id
        // from the HTTP session.
        request.getSession().setAttribute(AUTH_CONTEXT_ID_ATTRIB, authContextId);

        // Also get the UI context id and save it with the device.
        String uiContextId = request.getHeader("OXPd.UIContextId");
        // Keyed by device id rather than by HTTP session, so a later request for the same device
        // replaces the stored id.
        uiContextCache.setUiContextIdPerDevice(deviceId, uiContextId);

        // If the page we came from didn't have a card number, see if one has been stored for that device.
        if (StringUtils.isBlank(cardNumber)) {
            // Only consulted when the request brought no card number. A blank stored value falls
            // through to the normal login screen.
            String cardNumberOnDevice = authState.getCardNumberPerDeviceAndInvalidate(deviceId);
            if (StringUtils.isNotBlank(cardNumberOnDevice)) {
                redirectAttributes.addAttribute("cardnumber", cardNumberOnDevice);

                logger.debug("Redirecting for {} to login page with card: {}", deviceId, cardNumberOnDevice);
                // Redirects back to this login page with the card number as a query parameter. On
                // that second pass cardNumber is not blank, so this branch is skipped.
                return Optional.of("redirect:login");
            }
        }

        logger.debug("Device: {} with card: {}", deviceId, cardNumber);
        // Empty means the login screen is shown without a redirect.
        return Optional.empty();
    }

    @Override
    public String getLoginRedirectPageTemplate(
            final long deviceId,
            final boolean forceHomeScreen,
            final boolean scanningEnabled,
            final boolean printReleaseEnabled) {

        // On HP every login returns to the unlock page with returning=true, whatever the flags.
        // The base class template is used only by the kiosk-mode method below.
        return "unlock?returning=true";
    }

    /**
     * Exposes the base-class redirect template, which the override above hides.
     */
    public String getLoginRedirectPageForKioskMode(
            final long deviceId,
            final boolean forceHomeScreen,
            final boolean scanningEnabled,
            final boolean printReleaseEnabled) {

        return super.getLoginRedirectPageTemplate(deviceId,
                forceHomeScreen,
                scanningEnabled,
                printReleaseEnabled);
    }

    @Override
    protected boolean isDeviceBusy(final long deviceId) {
        // HP devices are never reported as busy.
        return false;
    }

    @Override
    public void setHomeButtonEnabled(final boolean forceHomeScreen,
                                     final boolean scanningEnabled,
                                     final boolean printReleaseEnabled,
                                     final long deviceId) {

        // The home button is always enabled on HP.
        userSession.setHomeButtonEnabled(true);
    }

    @Override
    public Optional<String> getGuestAccessButtonLabelOverride(
            final Locale locale,
            final long deviceId) {

        // Throws IllegalArgumentException when the id is not found as an HP OXP device, rather
        // than returning empty.
        HpOxpExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpExtDevice.class).orElseThrow(()
                -> new IllegalArgumentException("Device " + deviceId + " not found"));
        String configName = device.getConfigKey(CommonConfigOption.GUEST_ACCESS_LABEL);
        return getDeviceConfig(deviceId, configName);
    }

    @Override
    public String showLoginScreen(
            final Locale locale,
            final Model model,
            final @PathVariable("deviceId") @DeviceId long deviceId,
            final @RequestParam(name = "cardnumber", required = false) String cardNumber,
            final @RequestParam(name = "error", required = false) String errorCode,
            final RedirectAttributes redirectAttributes) {

        // The base login screen and the masking lookups below run in one transaction.
        return transactionHelper.runInTransaction(() -> {
            String page = super.showLoginScreen(locale, model, deviceId, cardNumber, errorCode, redirectAttributes);
            // A masked numeric ID field also gets type=number. getIdFieldCustomHtmlAttribute adds
            // the masking style under the same condition.
            if (isMaskedNumericIdField(deviceId)) {
                model.addAttribute("idFieldType", INPUT_FIELD_TYPE_NUMBER);
            }
            return page;
        });
    }

    /**
     * Masks the id field if it is numeric and id number masking is enabled for the device.
     * @return Optional Pair with html attribute name and value
     */
    @Override
    protected Optional<Pair<String, String>> getIdFieldCustomHtmlAttribute(long deviceId) {
        if (isMaskedNumericIdField(deviceId)) {
            return Optional.of(Pair.from(INPUT_FIELD_STYLE_ATTR, INPUT_FIELD_STYLE_SECURITY));
        } else {
            return super.getIdFieldCustomHtmlAttribute(deviceId);
        }
    }

    /**
     * True only when the ID field is numeric, the registered type supports ID masking and masking
     * is on in the authentication options. A device with no registered type counts as unmasked.
     */
    private boolean isMaskedNumericIdField(long deviceId) {
        HpOxpEntExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class).orElseThrow(()
                -> new IllegalArgumentException("Device " + deviceId + " not found"));

        if (device.isLoginIdFieldNumeric()) {
            ExtDeviceType deviceType = extDeviceAPI.getRegisteredDeviceType(deviceId);
            if (deviceType != null && deviceType.isSupportsMaskIdNumber()) {
                AuthenticationOptions auth = extDeviceAPI.getAuthenticationOptions(deviceId);
                return auth.isMaskIdNumber();
            }
        }
        return false;
    }

    /**
     * Sets the input type to "number" if configured numeric for the device.
     * @return Optional Pair with html attribute name and value
     */
    @Override
    protected Optional<Pair<String, String>> getPinFieldCustomHtmlAttribute(long deviceId) {
        HpOxpEntExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class).orElseThrow(()
                -> new IllegalArgumentException("Device " + deviceId + " not found"));

        if (device.isLoginPinFieldNumeric()) {
            // Only numeric PIN fields are overridden; otherwise the base class decides.
            return Optional.of(Pair.from(INPUT_FIELD_TYPE_ATTR, INPUT_FIELD_TYPE_NUMBER));
        } else {
            return super.getPinFieldCustomHtmlAttribute(deviceId);
        }
    }

    /**
     * With direct-to-release enabled, returns true only on the first call in a user session and
     * false afterwards. When disabled it always returns false and leaves the session unmarked.
     */
    protected boolean isDirectToPrintRelease(final long deviceId) {

        boolean dprEnabled = getDeviceConfigBoolean(deviceId, getDevice(deviceId)
                .getConfigKey(CommonConfigOption.DIRECT_TO_RELEASE_PAGE));

        if (dprEnabled) {
            // If DPR enabled, flag on session that we visited DPR page. If this is the first time visited
            // then flag it and return true.
            if (userSession.getAttribute(DPR_VISITED_ATTRIBUTE) != null) {
                // Already visited: don't go through DPR more than once for this session.
                return false;
            } else {
                // Visited DPR
                userSession.setAttribute(DPR_VISITED_ATTRIBUTE, "true");
                // The token comes from the login redirect's query parameter. When present, the
                // session is saved again under it, so a later lookup by that token sees the
                // visited flag.
                String loginToken = request.getParameter("login-token");
                if (loginToken != null) {
                    // session may have got stored in a new encrypted id
                    securityProvider.saveSessionWithToken(loginToken, userSession);
                }
            }
        }

        return dprEnabled;
    }

    @Override
    protected boolean isSkipPrintReleaseWhenNoPrintJobs(final long deviceId) {
        return getDeviceConfigBoolean(deviceId, getDevice(deviceId)
                .getConfigKey(CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS));

    }

    /**
     * Gets the HpOxpExtDevice with the given id from the extDeviceAPI.
     *
     * @param deviceId the deviceId of the device lookup by
     * @return the device found
     * @throws IllegalArgumentException if the device with the given deviceId is not found
     */
    private HpOxpExtDevice getDevice(final long deviceId) {
        return extDeviceAPI.findDevice(deviceId, HpOxpExtDevice.class).orElseThrow(()
                -> new IllegalArgumentException("Device " + deviceId + " not found"));
    }
}
