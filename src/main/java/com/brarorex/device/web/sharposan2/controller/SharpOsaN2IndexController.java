package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.BaseController;
import com.brarorex.device.web.controller.BrowserNotSupportedException;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.SharpOsaN2SecurityProvider;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposan2.session.DeviceUserSession;
import com.brarorex.device.web.sharposan2.util.ControllerUtil;
import com.brarorex.device.web.sharposan2.util.UrlUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.Device;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * Set the browser page to show when an SharpOsaN2 session hits the index page.
 */
@SharpOsaN2Controller
public class SharpOsaN2IndexController extends BaseController {

    /**
     *  The URI accessed by the device browser UI to determine which page to show.
     */
    public static final String INDEX_MAPPING_URI = "/index";

    private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2IndexController.class);

    private final SharpOsaN2Manager deviceManager;
    private final SharpOsaN2SecurityProvider securityProvider;
    
    /**
     * Constructor {@link SharpOsaN2IndexController}.
     *
     * @param extDeviceAPI             the device API.
     * @param resources                The device resources.
     * @param style                    The device style.
     * @param messageSource            The message source.
     * @param userSession              The user session
     * @param eventBus                 the event bus
     * @param resourceConfig           The resource config
     * @param deviceManager            The SharpOsaN2 manager
     * @param securityProvider         The SharpOsaN2 security provider
     */
    @Autowired
    protected SharpOsaN2IndexController(
        final ExtDeviceAPI extDeviceAPI,
        @SharpOsaN2 final DeviceResources resources,
        @SharpOsaN2 final DeviceStyle style,
        final MessageSource messageSource,
        final UserSession userSession,
        final EventBus eventBus,
        final ResourceConfig resourceConfig,
        final SharpOsaN2Manager deviceManager,
        final SharpOsaN2SecurityProvider securityProvider) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.deviceManager = deviceManager;
        this.securityProvider = securityProvider;
    }

    /**
     * Determine which device page to display when the device accesses '/index'.
     *
     * @param request      The current request.
     * @param model        The resource model.
     *
     * @return the location of the redirect
     */
    @GetMapping(INDEX_MAPPING_URI)
    public String index(final HttpServletRequest request, final Model model) {
        // Even with no device session, browser support is still checked (with a null session)
        // before the registration error page is shown.
        return DeviceSessionUtil.getSession(deviceManager, request)
                        .map(deviceSession -> getRedirectPage(request, model, deviceSession))
                        .orElseGet(() -> {
                            ControllerUtil.verifyBrowserSupport(request, extDeviceAPI, null);
                            return redirectToRegistrationError(request, model);
                        });
    }

    /**
     * Figure out which page to redirect to.
     * @param request       The current request.
     * @param model         The resource model.
     * @param deviceSession The user's session with the device.
     *
     * @return the redirect address
     */
    private String getRedirectPage(final HttpServletRequest request, final Model model, final DeviceSession deviceSession) {
        // Checks run in a fixed order, and the first failure decides the page. The order is:
        // device compatibility (may throw), browser support, registered device id, licence,
        // firmware version, then login state.
        verifyDeviceCompatibility(request, deviceSession);

        ControllerUtil.verifyBrowserSupport(request, extDeviceAPI, deviceSession);

        final long papercutDeviceId = deviceSession.getPapercutDeviceId();
        if (!Device.isValidDeviceId(papercutDeviceId)) {
            return redirectToRegistrationError(request, model);
        }

        // The licence check comes before the firmware check, so an unlicensed device shows the
        // licence error even if its firmware is also incompatible.
        if (deviceSession.isInvalidLicense()) {
            return redirectToNotLicensedError(request, model);
        }

        // Reached only when a minimum product version is known. With a blank minimum,
        // verifyDeviceCompatibility has already thrown.
        if (!deviceSession.isCompatibleProductVersion()) {
            return redirectToIncompatibleFirmwareVersion(request, model, deviceSession);
        }

        final Optional<DeviceUserSession> deviceUserSession = deviceSession.getLoggedInUserSession();
        if (deviceUserSession.isEmpty()) {
            // With no logged-in user, the device always goes to the login page.
            return redirectToLogin(papercutDeviceId);
        }

        // A logged-in user with an app redirect URL is sent there, for example the
        // "/{deviceId}/home" URL stored by the home controller, resolved for this device id.
        return deviceUserSession.filter(DeviceUserSession::hasAppRedirectUrl)
                .map(dus -> UrlUtil.getControllerRedirect(dus.getAppRedirectUrl(), papercutDeviceId))
                .map(redirectUrl -> {
                    // The user's default locale is applied only when language selection is enabled
                    // for the device. The get() cannot fail because the empty case returned above.
                    if (extDeviceAPI.isLanguageSelectionEnabled(papercutDeviceId)) {
                        final Locale userLocale = extDeviceAPI.getUserDefaultLocale(deviceUserSession.get().getAuthenticatedUsername());
                        deviceSession.setUserLocale(extDeviceAPI, userLocale, userSession);
                    }

                    return redirectUrl;
                })
                .orElseGet(() -> {
                    // A logged-in user without an app redirect URL is treated as stale, cleared
                    // and sent back to login.
                    cleanupStaleUserSession(deviceSession);
                    return redirectToLogin(papercutDeviceId);
                });


    }

    /**
     * The user session in the device session is no longer valid, so clean that up.
     * @param deviceSession The device session.
     */
    private void cleanupStaleUserSession(final DeviceSession deviceSession) {
        // Provider data and any scan job are cleared first, then the session is logged out.
        securityProvider.clearDeviceSession(deviceSession);
        deviceManager.clearScanJob(deviceSession);
        deviceManager.logout(deviceSession);
    }

    /**
     * Redirect to the '/{deviceId}/login' page.
     *
     * @param systemDeviceId the system device ID we are redirecting to
     * @return  redirect to the device login page.
     */
    private String redirectToLogin(final long systemDeviceId) {
        return UrlUtil.getControllerRedirect("/{deviceId}/login", systemDeviceId);
    }

    /**
     * Redirect to the error page identifying that the device was not properly registered with the PaperCut server.
     *
     * @return  redirect to the error page.
     */
    private String redirectToRegistrationError(final HttpServletRequest request, final Model model) {
        // Unlike the error controller's pages, no return target is given here (null) and the final
        // flags are all false.
        logger.info("Failed to register device");
        prepareModelForErrorMessagePage(
            model,
            null,
            request,
            getMessage("sharp-osa-n2.validation.device-id.not-n2", request.getLocale()),
            false,
            false,
            false,
            null,
            false);

        return DeviceTemplatePage.SHOW_ERROR_MESSAGE.page;
    }

    /**
     * Redirect to the error page identifying that there is not enough licenses to use the device.
     * @param request   the device request
     * @param model     the error page model
     * @return          the error page
     */
    private String redirectToNotLicensedError(final HttpServletRequest request, final Model model) {
        logger.info("The device license limit has been exceeded");
        prepareModelForErrorMessagePage(
            model,
            null,
            request,
            getMessage("sharp-osa-n2.session-manager.invalid-license-2", request.getLocale()),
            false,
            false,
            false,
            null,
            false);

        return DeviceTemplatePage.SHOW_ERROR_MESSAGE.page;
    }

    /**
     * Redirect to the error page identifying that the device is an unsupported firmware version.
     * @param request   the device request
     * @param model     the error page model
     * @return          the error page
     */
    private String redirectToIncompatibleFirmwareVersion(final HttpServletRequest request, final Model model, final DeviceSession deviceSession) {
        // The same message goes to two places. The device error state uses the server default
        // locale, and the page uses the request locale. Both include the minimum product version.
        logger.error("The device has incompatible firmware version {}", deviceSession.getMinProductVersion());
        extDeviceAPI.setDeviceErrorState(deviceSession.getPapercutDeviceId(),
                getMessage("sharp-osa-n2.session-manager.incompatible-firmware-2",
                        Locale.getDefault(),
                        deviceSession.getMinProductVersion()));
        prepareModelForErrorMessagePage(
                model,
                null,
                request,
                getMessage("sharp-osa-n2.session-manager.incompatible-firmware-2",
                        request.getLocale(),
                        deviceSession.getMinProductVersion()),
                false,
                false,
                false,
                null,
                false);

        return DeviceTemplatePage.SHOW_ERROR_MESSAGE.page;
    }

    /**
     * Verify the device is compatible with the device type selected in the global PaperCut settings.
     * If it is not compatible, set the appropriate error state and throw an exception showing the error to the device.
     * @param request       The current request
     * @param deviceSession The device session
     */
    private void verifyDeviceCompatibility(final HttpServletRequest request, final DeviceSession deviceSession) {
        // Fires only when the version is incompatible and no minimum product version is known.
        // With a known minimum, the firmware error page in getRedirectPage is shown instead.
        if (!deviceSession.isCompatibleProductVersion() && StringUtils.isBlank(deviceSession.getMinProductVersion())) {
            logger.error("This device is incompatible with the selected device type");
            // The error state is recorded in the server default locale before throwing. The
            // exception message uses the request locale for display on the device.
            extDeviceAPI.setDeviceErrorState(deviceSession.getPapercutDeviceId(),
                    getMessage("sharp-osa-n2.session-manager.incompatible-device-2", Locale.getDefault()));
            throw new BrowserNotSupportedException(
                    getMessage("sharp-osa-n2.session-manager.incompatible-device-2", request.getLocale()));
        }
    }
}
