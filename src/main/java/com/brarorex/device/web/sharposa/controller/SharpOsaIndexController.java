/*
 * Handles the entry URL of a Sharp OSA device and decides where it goes next. index looks up the
 * device session for the request. Without a session, it checks browser support and shows a
 * registration error. With a session, getRedirectPage runs the checks in a fixed order: device
 * type, browser, registration, license, firmware version, then the logged-in user. Each failed
 * check produces an error page, a thrown exception or a login redirect, and only a logged-in user
 * whose session carries an app redirect URL is sent on to that URL.
 */
package com.brarorex.device.web.sharposa.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.BaseController;
import com.brarorex.device.web.controller.BrowserNotSupportedException;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposa.SharpOsa;
import com.brarorex.device.web.sharposa.SharpOsaManager;
import com.brarorex.device.web.sharposa.SharpOsaSecurityProvider;
import com.brarorex.device.web.sharposa.session.DeviceSession;
import com.brarorex.device.web.sharposa.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposa.session.DeviceUserSession;
import com.brarorex.device.web.sharposa.util.ControllerUtil;
import com.brarorex.device.web.sharposa.util.UrlUtil;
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
 * SharpOsa specific index controller mapped under the path "/index"
 */
@SharpOsaController
public class SharpOsaIndexController extends BaseController {

    public static final String INDEX_MAPPING_URI = "/index";

    private static final Logger logger = LoggerFactory.getLogger(SharpOsaIndexController.class);

    private final SharpOsaManager deviceManager;
    private final SharpOsaSecurityProvider securityProvider;

    @Autowired
    protected SharpOsaIndexController(ExtDeviceAPI extDeviceAPI,
                                      @SharpOsa DeviceResources resources,
                                      @SharpOsa DeviceStyle style,
                                      MessageSource messageSource,
                                      UserSession userSession,
                                      EventBus eventBus,
                                      ResourceConfig resourceConfig,
                                      SharpOsaManager deviceManager,
                                      SharpOsaSecurityProvider securityProvider) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.deviceManager = deviceManager;
        this.securityProvider = securityProvider;
    }

    @GetMapping(INDEX_MAPPING_URI)
    public String index(HttpServletRequest request, Model model) {
        return DeviceSessionUtil.getSession(deviceManager, request)
                .map(deviceSession -> getRedirectPage(request, model, deviceSession))
                .orElseGet(() -> {
                    // Browser support is checked with a null session because there is none to
                    // pass, and this check runs before the registration error page is prepared.
                    ControllerUtil.verifyBrowserSupport(request, extDeviceAPI, null);
                    // if device is not found on registration - redirect to the registration error
                    return redirectToRegistrationError(request, model);
                });
    }

    private String getRedirectPage(HttpServletRequest request, Model model, DeviceSession deviceSession) {
        // Device type is checked first. It throws BrowserNotSupportedException, so an incompatible
        // device never reaches the registration, license or firmware checks.
        verifyDeviceCompatibility(request, deviceSession);
        ControllerUtil.verifyBrowserSupport(request, extDeviceAPI, deviceSession);
        long papercutDeviceId = deviceSession.getPapercutDeviceId();
        // A session whose PaperCut device id fails Device.isValidDeviceId is treated like having
        // no session at all: it gets the registration error page.
        if (!Device.isValidDeviceId(papercutDeviceId)) {
            // if device is not found on registration - redirect to the registration error
            return redirectToRegistrationError(request, model);
        }
        if (deviceSession.isInvalidLicense()) {
            return redirectToNotLicensedError(request, model);
        }
        // Reaching this branch with an incompatible version means the minimum product version is
        // not blank, because verifyDeviceCompatibility has already thrown for the blank case. So
        // this branch always has a version to put into the firmware message.
        if (!deviceSession.isCompatibleProductVersion()) {
            // if Sharp OSA firmware is unsupported or too old - redirect to a firmware error
            return redirectToIncompatibleFirmwareVersion(request, model, deviceSession);
        }
        Optional<DeviceUserSession> deviceUserSession = deviceSession.getLoggedInUserSession();
        if (deviceUserSession.isEmpty()) {
            return redirectToLogin(papercutDeviceId);
        }
        // hasAppRedirectUrl separates a session that should resume from a stale one; for example,
        // SharpOsaHomeController marks a session with /{deviceId}/home before logging out. UrlUtil
        // turns the stored URL and the device id into the controller redirect.
        return deviceUserSession.filter(DeviceUserSession::hasAppRedirectUrl)
                .map(dus -> UrlUtil.getControllerRedirect(dus.getAppRedirectUrl(), papercutDeviceId))
                .map(redirectUrl -> {
                    // The user's default locale is applied only when language selection is enabled
                    // for the device. deviceUserSession.get() has a value here because this step
                    // runs only when the Optional is non-empty.
                    if (extDeviceAPI.isLanguageSelectionEnabled(papercutDeviceId)) {
                        Locale userLocale = extDeviceAPI.getUserDefaultLocale(deviceUserSession.get().getAuthenticatedUsername());
                        deviceSession.setUserLocale(extDeviceAPI, userLocale, userSession);
                    }
                    return redirectUrl;
                })
                .orElseGet(() -> {
                    // if the user session has no redirect URL - cleanup the session
                    cleanupStaleUserSession(deviceSession);
                    // A logged-in session without a redirect URL is cleaned up before the user is
                    // sent to login, so no earlier security or scan data carries over.
                    return redirectToLogin(papercutDeviceId);
                });
    }

    /**
     * Clears the device session's security data and scan job, then logs the device out.
     */
    private void cleanupStaleUserSession(DeviceSession deviceSession) {
        //delete outstanding security data
        securityProvider.clearDeviceSession(deviceSession);
        //delete outstanding scan data
        deviceManager.clearScanJob(deviceSession);
        //log out the device session
        deviceManager.logout(deviceSession);
    }

    /**
     * Builds the controller redirect from the /{deviceId}/login pattern and the given PaperCut
     * device id.
     */
    private String redirectToLogin(long systemDeviceId) {
        return UrlUtil.getControllerRedirect("/{deviceId}/login", systemDeviceId);
    }

    /**
     * Prepares the shared error page for an unregistered device. The message key depends on
     * whether the request is OSA LE, so LE and N2 devices each see the text for their own type.
     */
    private String redirectToRegistrationError(HttpServletRequest request, Model model) {
        logger.info("Failed to register device");
        prepareModelForErrorMessagePage(
                model,
                null,
                request,
                getMessage(ControllerUtil.isOsaLeRequest(request)
                        ? "sharp-osa.validation.device-id.not-le"
                        : "sharp-osa.validation.device-id.not-n2", request.getLocale()),
                false,
                false,
                false,
                null,
                false,
                false
        );
        return DeviceTemplatePage.SHOW_ERROR_MESSAGE.page;
    }

    /**
     * Shown when the session reports an invalid license; only the message differs from the
     * registration error page.
     */
    private String redirectToNotLicensedError(HttpServletRequest request, Model model) {
        logger.info("The device license limit has been exceeded");
        prepareModelForErrorMessagePage(
                model,
                null,
                request,
                getMessage("sharp-osa.session-manager.invalid-license-2", request.getLocale()),
                false,
                false,
                false,
                null,
                false,
                false
        );
        return DeviceTemplatePage.SHOW_ERROR_MESSAGE.page;
    }

    private String redirectToIncompatibleFirmwareVersion(HttpServletRequest request,
                                                         Model model,
                                                         DeviceSession deviceSession) {
        logger.error("The device has incompatible firmware version {}", deviceSession.getMinProductVersion());
        // The message is built twice. The device error state recorded through ExtDeviceAPI gets
        // the JVM default-locale text, and the page below gets the request-locale text. Both use
        // the minimum product version as the message argument.
        extDeviceAPI.setDeviceErrorState(
                deviceSession.getPapercutDeviceId(),
                getMessage(
                        "sharp-osa.session-manager.incompatible-firmware-2",
                        Locale.getDefault(),
                        deviceSession.getMinProductVersion()
                )
        );
        prepareModelForErrorMessagePage(
                model,
                null,
                request,
                getMessage(
                        "sharp-osa.session-manager.incompatible-firmware-2",
                        request.getLocale(),
                        deviceSession.getMinProductVersion()
                ),
                false,
                false,
                false,
                null,
                false,
                false
        );
        return DeviceTemplatePage.SHOW_ERROR_MESSAGE.page;
    }

    private void verifyDeviceCompatibility(HttpServletRequest request, DeviceSession deviceSession) {
        // Only an incompatible version together with a blank minimum version counts as a wrong
        // device type. A non-blank minimum version is left for the firmware check in
        // getRedirectPage.
        if (!deviceSession.isCompatibleProductVersion() && StringUtils.isBlank(deviceSession.getMinProductVersion())) {
            logger.error("This device is incompatible with the selected device type");
            String incompatibleDeviceKey = ControllerUtil.isOsaLeRequest(request)
                    ? "sharp-osa.session-manager.incompatible-device-le-2"
                    : "sharp-osa.session-manager.incompatible-device-2";
            // As in the firmware case, the device error state gets the default-locale text, while
            // the thrown exception carries the request-locale text shown on the device.
            extDeviceAPI.setDeviceErrorState(
                    deviceSession.getPapercutDeviceId(),
                    getMessage(incompatibleDeviceKey, Locale.getDefault()));
            throw new BrowserNotSupportedException(getMessage(incompatibleDeviceKey, request.getLocale()));
        }
    }
}
