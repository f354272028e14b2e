/*
 * Adapts the shared login flow for FujiFilm devices by overriding LoginController hooks and then
 * handing each result back to the base methods. Before the login screen, a request carrying
 * skipSessionCheck wipes the device's stored sessions, while a device with a stored session is
 * redirected to init instead of reaching the base method. While building the page it adds model
 * flags for input locking, new browser sessions, login ID focus and numeric entry, applies any
 * locale override and swaps in fb/ templates. Home screen and home button choices depend on the
 * device's custom services list and on per-device config read through FujiFilmUtils.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.LoginController;
import com.brarorex.device.web.fujifilm.FujiFilmManager;
import com.brarorex.device.web.fujifilm.FujiFilmSecurityProvider;
import com.brarorex.device.web.fujifilm.resource.FujiFilmDeviceResources;
import com.brarorex.device.web.fujifilm.resource.FujiFilmDeviceStyle;
import com.brarorex.device.web.fujifilm.soap.FujiFilmCustomServices;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.service.TransactionHelper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@FujiFilmController
public class FujiFilmLoginController extends LoginController {

    private static final Logger logger = LoggerFactory.getLogger(FujiFilmLoginController.class);

    private static final String SKIP_SESSION_CHECK_PARAMETER = "skipSessionCheck";

    private static final String CARD_AUTH_SCRIPT_SOURCE = "card-auth.js";

    private static final String CUSTOM_LOGIN_LAYOUT = "fb/login-layout";

    private static final String FB_CUSTOM_LOGIN_ID = "fb/login/login-id";
    private static final String FB_CUSTOM_LOGIN_CARD_PIN = "fb/login/login-card-pin";
    private static final String FB_CUSTOM_LOGIN_NEW_PIN = "fb/login/login-new-pin";

    private static final String NEW_BROWSER_SESSION_ATTR = "newBrowserSession";

    private static final String FB_AUTO_FOCUS_LOGIN_ID = "fbAutoFocusLoginId";

    private static final String FB_NUMERIC_LOGIN_ID = "fbNumericLoginId";

    private final FujiFilmDeviceStyle style;

	private final HttpServletRequest request;

	private final FujiFilmSecurityProvider securityProvider;

	private final FujiFilmDeviceResources deviceResources;

	private final FujiFilmUtils fujiFilmUtils;

	private final FujiFilmCustomServices fujiFilmCustomServices;

    private final FujiFilmManager fujiFilmManager;

    @Autowired
    public FujiFilmLoginController(
            final ExtDeviceAPI extDeviceAPI,
            final ExtDeviceReleaseAPI extDeviceReleaseAPI,
            final FujiFilmDeviceResources resources,
            final FujiFilmDeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig,
            final HttpServletRequest request,
            final FujiFilmSecurityProvider securityProvider,
            final FujiFilmUtils fujiFilmUtils,
            final TransactionHelper transactionHelper,
            final FujiFilmCustomServices fujiFilmCustomServices,
            final FujiFilmManager fujiFilmManager) {
        super(
                extDeviceAPI,
                extDeviceReleaseAPI,
                resources,
                style,
                messageSource,
                userSession,
                eventBus,
                resourceConfig,
                request,
                transactionHelper);
        this.style = style;
        this.request = request;
        this.securityProvider = securityProvider;
        this.deviceResources = resources;
        this.fujiFilmUtils = fujiFilmUtils;
        this.fujiFilmCustomServices = fujiFilmCustomServices;
        this.fujiFilmManager = fujiFilmManager;
    }

	@Override
	protected Optional<String> beforeShowLoginScreen(
            final long deviceId,
            final String cardNumber,
            final RedirectAttributes redirectAttributes) {
        // Runs before the session checks, so the version check happens on every path, including
        // the early redirect.
        style.validateEwbVersion(request);

		// Only the presence of the key matters, so even an empty value such as ?skipSessionCheck
		// clears the sessions. After clearing, control falls through to the base method just as
		// when no session exists.
		if(request.getParameterMap().containsKey(SKIP_SESSION_CHECK_PARAMETER)) {
			logger.debug(
                    "Request for login page bypassing any session checks. Clearing out device sessions for device ID '{}'", deviceId);
			securityProvider.clearDeviceSessions(deviceId);
		} else if (securityProvider.hasDeviceSession(deviceId)) {
			logger.debug("Found existing device sessions for device ID '{}', checking if they should be restored", deviceId);
			// A flash attribute survives the Spring redirect to init. getParameter yields null
			// when the request has no originalRequestUri.
			redirectAttributes.addFlashAttribute("originalRequestUri", request.getParameter("originalRequestUri"));
			return Optional.of("redirect:init");
		}

		return super.beforeShowLoginScreen(deviceId, cardNumber, redirectAttributes);
	}

	@Override
	protected List<String> getCardLoginJavaScriptSources() {
		// Card login loads exactly one script, resolved through the device resources.
		return Collections.singletonList(deviceResources.getScriptSourcePath(CARD_AUTH_SCRIPT_SOURCE));
	}

	@Override
    protected DeviceTemplatePage loginPage(
            final long deviceId,
            final Model model,
            final boolean cardLoginEnabled,
            final boolean idLoginEnabled,
            final boolean usernameLoginEnabled) {

		model.addAttribute("fbLockInput", fujiFilmUtils.isLockInput(deviceId));
        // An absent or blank Referer header marks the page as opened in a new browser session; for
        // example, a typed URL with no Referer gives newBrowserSession = true.
        boolean hasReferer = StringUtils.isNotBlank(request.getHeader("Referer"));
        model.addAttribute(NEW_BROWSER_SESSION_ATTR, !hasReferer);
        // When the style has no setting for the device, the login ID field gets focus by default.
        model.addAttribute(FB_AUTO_FOCUS_LOGIN_ID, style.getAutoFocusLoginIdField(deviceId).orElse(true));
        model.addAttribute(FB_NUMERIC_LOGIN_ID, style.isLoginIdFieldNumeric(deviceId));

		return super.loginPage(deviceId, model, cardLoginEnabled, idLoginEnabled, usernameLoginEnabled);
	}

	@Override
    public String getLoginRedirectPageTemplate(
            final long deviceId,
            final boolean forceHomeScreen,
            final boolean scanningEnabled,
            final boolean printReleaseEnabled) {

		// The copy is a mutable map that keeps insertion order, so removeIf below filters this
		// copy and leaves the map returned by getCustomServices untouched.
		Map<String, String> customApps = new LinkedHashMap<>(
                fujiFilmCustomServices.getCustomServices(getUserSession().getDeviceId()));
		// Drops any service whose value contains "copy" in any letter case, but only when the
		// session user may not copy. For example, "Quick Copy" is removed when allowCopying
		// returns false and kept when it returns true.
		customApps.entrySet()
                .removeIf(e -> e.getValue().toLowerCase().contains("copy")
                        && !extDeviceAPI.allowCopying(getUserSession().getDeviceId(), getUserSession().getUsername()));
		// If the only custom service was a copy app and the user may not copy, the map is now
		// empty, so the home screen shows only when forced.
		boolean showHomeScreen = forceHomeScreen || !customApps.isEmpty();
		return super.getLoginRedirectPageTemplate(deviceId, showHomeScreen, scanningEnabled, printReleaseEnabled);
	}

	@Override
	protected boolean isDeviceBusy(long deviceId) {
		// Always reporting not busy means the base busy check never blocks login on these devices.
		return false;
	}

    /**
     * Serves the fixed csProp.xml resource. The deviceId path segment only has to match the route
     * and is not read.
     */
    @GetMapping(path = "/{deviceId}/login/csProp.xml")
	@ResponseBody
	public ResponseEntity<InputStreamResource> getPropertiesFile() {
		return deviceResources.createPropFileResponse("csProp.xml");
	}

	@Override
	public String getLoginLayoutTemplate() {
		return CUSTOM_LOGIN_LAYOUT;
	}

    @Override
    public Optional<String> getGuestAccessButtonLabelOverride(final Locale locale, final long deviceId) {
        // An empty Optional leaves the default guest access label in place.
        return fujiFilmUtils.getDeviceConfig(deviceId, CommonConfigOption.GUEST_ACCESS_LABEL);
    }

    @Override
    protected boolean isShowDeviceFunctionsAtLogin(final long deviceId) {
        return fujiFilmUtils.getDeviceConfigBoolean(deviceId, CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN);
    }

    @Override
    protected boolean isDirectToPrintRelease(final long deviceId) {
        return fujiFilmUtils.getDeviceConfigBoolean(deviceId, CommonConfigOption.DIRECT_TO_RELEASE_PAGE);
    }

    @Override
    protected boolean isSkipPrintReleaseWhenNoPrintJobs(final long deviceId) {
        return fujiFilmUtils.skipPrintReleaseWhenNoPrintJobs(deviceId);
    }

    @Override
    public void setHomeButtonEnabled(
            final boolean forceHomeScreen,
            final boolean scanningEnabled,
            final boolean printReleaseEnabled,
            final long deviceId) {
        // The button is enabled if any of these holds: a forced home screen, scanning enabled,
        // print release enabled without the direct jump to release, or at least one custom
        // service. Example: with only print release enabled and direct-to-release on, it stays
        // disabled unless the device has custom services.
        userSession.setHomeButtonEnabled(forceHomeScreen ||
                scanningEnabled ||
                (printReleaseEnabled && !isDirectToPrintRelease(deviceId)) ||
                !fujiFilmCustomServices.getCustomServices(getUserSession().getDeviceId()).isEmpty());
    }

    @Override
    protected String showLoginScreenInternal(Model model, long deviceId, Locale _locale) {
        // A per-device override takes precedence over the user's stored locale; the locale
        // argument passed in is not used.
        Locale locale = fujiFilmManager.getLocaleOverride(deviceId) == null
                ? extDeviceAPI.getUserLocale(deviceId)
                : fujiFilmManager.getLocaleOverride(deviceId);

        // The chosen locale is stored with setUserLocale and also passed to the base rendering, so
        // both see the same locale.
        extDeviceAPI.setUserLocale(deviceId, locale);
        String baseLoginTemplate = super.showLoginScreenInternal(model, deviceId, locale);

        // Only the base login ID page is replaced with the fb/ template; any other page name is
        // returned unchanged.
        if (baseLoginTemplate.equals(DeviceTemplatePage.LOGIN_ID.page)) {
            return FB_CUSTOM_LOGIN_ID;
        }

        return baseLoginTemplate;
    }

    @Override
    protected void addCustomPinAttributes(final long deviceId, final Model model) {
        super.addCustomPinAttributes(deviceId, model);
        // Added after the base attributes, so PIN pages get the same numeric flag that loginPage
        // sets for the login page.
        model.addAttribute(FB_NUMERIC_LOGIN_ID, style.isLoginIdFieldNumeric(deviceId));
    }

    @Override
    protected String getLoginIdPage() {
        return FB_CUSTOM_LOGIN_ID;
    }

    @Override
    protected String getLoginCardPinPage() {
        return FB_CUSTOM_LOGIN_CARD_PIN;
    }

    @Override
    protected String getLoginNewPinPage() {
        return FB_CUSTOM_LOGIN_NEW_PIN;
    }
}
