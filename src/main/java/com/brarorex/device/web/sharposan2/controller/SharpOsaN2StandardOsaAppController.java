/*
 * Entry points for the device's standard apps: home, print release and scan. Each GET handler
 * passes two functions to redirectToStandardApp. The first checks whether the app may open and
 * returns an error redirect, or null to allow it. The second produces the redirect to the app
 * itself. The shared flow finds the device session from the request, checks browser support,
 * rejects unknown or disabled devices, and logs the device out when no user is logged in.
 * Otherwise it returns the check's error redirect, or, when the check returns blank, the app
 * redirect.
 */
package com.brarorex.device.web.sharposan2.controller;

import biz.papercut.pcng.util.ApplicationException;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.BaseController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.resource.SharpOsaN2Template;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposan2.session.DeviceUserSession;
import com.brarorex.device.web.sharposan2.util.ControllerUtil;
import com.brarorex.device.web.sharposan2.util.UrlUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;
import java.util.function.BiFunction;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.GetMapping;

@SharpOsaN2Controller
public class SharpOsaN2StandardOsaAppController extends BaseController {

    /**
     * Public mapping paths for the three standard apps.
     */
    public static final String HOME_APP_MAPPING_URI = "/home-app";
    public static final String PRINT_RELEASE_APP_MAPPING_URI = "/print-release-app";
    public static final String SCAN_APP_MAPPING_URI = "/scan-app";

    static final String REDIRECT_URL_ATTR = "redirectUrl";

    private final SharpOsaN2Manager deviceManager;
    /**
     * The controller is a singleton, so Spring injects a proxy for this field that resolves to the
     * current request on each call.
     */
    private final HttpServletRequest request;

    @Autowired
    protected SharpOsaN2StandardOsaAppController(final ExtDeviceAPI extDeviceAPI,
                                                 @SharpOsaN2 final DeviceResources resources,
                                                 @SharpOsaN2 final DeviceStyle style,
                                                 final MessageSource messageSource,
                                                 final UserSession userSession,
                                                 final EventBus eventBus,
                                                 final ResourceConfig resourceConfig,
                                                 final SharpOsaN2Manager deviceManager,
                                                 final HttpServletRequest request) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.deviceManager = deviceManager;
        this.request = request;
    }

    @GetMapping(HOME_APP_MAPPING_URI)
    public String homeApp() {
        // The check always passes, so every home request ends by recording the home page on the
        // user session, logging the device out and returning the empty template.
        return redirectToStandardApp(
                (deviceSession, deviceUserSession) -> null,
                this::logoutAndRedirectToHome);
    }

    @GetMapping(PRINT_RELEASE_APP_MAPPING_URI)
    public String printReleaseApp() {
        // Print release availability is checked per device only, and the user session is ignored
        // by both functions.
        return redirectToStandardApp(
                (deviceSession, deviceUserSession) -> verifyPrintReleaseEnabled(deviceSession),
                (deviceSession, deviceUserSession) -> redirectToPrintRelease(deviceSession));
    }

    @GetMapping(SCAN_APP_MAPPING_URI)
    public String scanApp() {
        // Scan availability is checked for the device together with the authenticated user, so two
        // users on one device can get different results.
        return redirectToStandardApp(
                this::verifyIntegratedScanningEnabled,
                (deviceSession, deviceUserSession) -> redirectToScanList(deviceSession));
    }

    private String redirectToStandardApp(final BiFunction<DeviceSession, DeviceUserSession, String> verifyAppRedirect,
                                        final BiFunction<DeviceSession, DeviceUserSession, String> appRedirect) {
        Optional<DeviceSession> deviceSession = DeviceSessionUtil.getSession(deviceManager, request);

        // Runs before the session checks and may receive null, so browser support is checked even
        // when the session lookup fails.
        ControllerUtil.verifyBrowserSupport(request, extDeviceAPI, deviceSession.orElse(null));

        if (deviceSession.isEmpty()) {
            // An unknown device or a disabled device is rejected with an exception instead of a
            // redirect.
            throw new ApplicationException("Request device ID is invalid");
        }

        if (!deviceSession.get().isEnabled()) {
            throw new ApplicationException("Request device is not enabled");
        }

        return deviceSession.flatMap(DeviceSession::getLoggedInUserSession)
                .map(deviceUserSession -> {
                    final String errorRedirectUrl = verifyAppRedirect.apply(deviceSession.get(), deviceUserSession);
                    // A null or blank result from the check means the app may open. Any other
                    // value is already an error redirect, and the app redirect is then never
                    // built.
                    return StringUtils.isBlank(errorRedirectUrl) ? appRedirect.apply(deviceSession.get(), deviceUserSession) : errorRedirectUrl;
                })
                .orElseGet(() -> {
                    // A device session with no logged-in user is logged out and shown the empty
                    // template, and neither function is called.
                    deviceManager.logout(deviceSession.get());
                    return SharpOsaN2Template.EMPTY.getPath();
                });
    }

    private String logoutAndRedirectToHome(final DeviceSession deviceSession, final DeviceUserSession deviceUserSession) {
        // The home URL is recorded on the user session before the session is logged out.
        deviceUserSession.setAppRedirectUrl("/{deviceId}/home");
        deviceManager.logout(deviceSession);
        return SharpOsaN2Template.EMPTY.getPath();
    }

    private String redirectToScanList(final DeviceSession deviceSession) {
        return setRedirectUrl(deviceSession, "/{deviceId}/scan-list");
    }

    private String redirectToPrintRelease(final DeviceSession deviceSession) {
        return setRedirectUrl(deviceSession, "/{deviceId}/print-release");
    }

    /**
     * Returns null when print release is enabled, and otherwise the redirect to the
     * print-release-disabled error page for this device.
     */
    private String verifyPrintReleaseEnabled(final DeviceSession deviceSession) {
        if (isPrintReleaseEnabled(deviceSession)) {
            return null;
        }

        return setRedirectUrl(deviceSession, "/{deviceId}/print-release-disabled-error");
    }

    private String verifyIntegratedScanningEnabled(final DeviceSession deviceSession, final DeviceUserSession deviceUserSession) {
        if (isIntegratedScanningEnabled(deviceSession, deviceUserSession)) {
            return null;
        }

        return setRedirectUrl(deviceSession, "/{deviceId}/integrated-scan-disabled-error");
    }

    private boolean isIntegratedScanningEnabled(final DeviceSession deviceSession, final DeviceUserSession deviceUserSession) {
        return this.extDeviceAPI.hasIntegratedScanActions(deviceSession.getPapercutDeviceId(), deviceUserSession.getAuthenticatedUsername(), true);
    }

    private boolean isPrintReleaseEnabled(final DeviceSession deviceSession) {
        return this.extDeviceAPI.isPrintReleaseEnabled(deviceSession.getPapercutDeviceId());
    }

    /**
     * Builds the redirect string from a controller URI containing the "{deviceId}" placeholder and
     * the session's device ID.
     */
    private String setRedirectUrl(final DeviceSession deviceSession, final String controllerUri) {
        return UrlUtil.getControllerRedirect(controllerUri, deviceSession.getPapercutDeviceId());
    }

}
