/*
 * Helpers for device web controllers that classify the requesting browser from its User-Agent
 * header and request URI, and decide page behaviour from the device session and its configuration.
 * verifyBrowserSupport combines the checks. Requests under the LE path skip the browser check. For
 * other requests, an unsupported browser marks any session as incompatible, puts the device into
 * an error state and then throws BrowserNotSupportedException. isShowHomeButton reads the session
 * through DeviceSessionUtil and builds its configuration key with ConfigUtil.
 */
package com.brarorex.device.web.sharposa.util;

import biz.papercut.pcng.util.Messages;

import com.brarorex.device.web.controller.BrowserNotSupportedException;
import com.brarorex.device.web.sharposa.SharpOsaConfigOption;
import com.brarorex.device.web.sharposa.SharpOsaManager;
import com.brarorex.device.web.sharposa.SharpOsaMessagesPackage;
import com.brarorex.device.web.sharposa.session.DeviceSession;
import com.brarorex.device.web.sharposa.session.DeviceSessionUtil;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.sharp.BrowserConfigValidator;
import com.brarorex.server.lang.ext.device.sharp.BrowserConfigValidator.BrowserConfig;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import javax.annotation.Nullable;

public final class ControllerUtil {

    private ControllerUtil() {
        // Util class
    }

    public static String getRequestUserAgent(HttpServletRequest request) {
        // Returns null when the header is absent, and that null is passed unchanged to the
        // validator.
        return request.getHeader("User-Agent");
    }

    public static boolean isInitialBrowserRequest(HttpServletRequest request) {

        final String userAgent = getRequestUserAgent(request);
        // True when the User-Agent matches the OPEN_SYSTEMS browser configuration.
        return BrowserConfigValidator.isValidBrowserConfig(BrowserConfig.OPEN_SYSTEMS, userAgent);
    }

    public static boolean isBrowserSupported(HttpServletRequest request) {

        final String userAgent = getRequestUserAgent(request);
        final boolean isFxBrowser = BrowserConfigValidator.isValidBrowserConfig(BrowserConfig.NET_FRONT_NX, userAgent);
        final boolean isBeBrowser = BrowserConfigValidator.isValidBrowserConfig(BrowserConfig.NET_FRONT_BE, userAgent);
        // A browser is supported if it matches either the NET_FRONT_NX or the NET_FRONT_BE
        // configuration.
        return isFxBrowser || isBeBrowser;
    }

    public static boolean isOsaLeRequest(@Nullable final HttpServletRequest request) {
        
        final String uri = (request == null) ? null : request.getRequestURI();
        // Matches the segment anywhere in the URI. A null request or a null URI gives false.
        return uri != null && uri.contains("/sharp-osa-le");
    }

    public static void verifyBrowserSupport(
            HttpServletRequest request,
            ExtDeviceAPI extDeviceAPI,
            @Nullable DeviceSession deviceSession) {
        
        // LE requests return here, before the User-Agent is examined.
        if (isOsaLeRequest(request)) {
            return;
        }

        if (!ControllerUtil.isBrowserSupported(request)) {
            // Without a session, the device error state is not set and only the exception is
            // thrown.
            if (deviceSession != null) {
                deviceSession.setIncompatibleBrowser();
                // Set the device into an error state
                extDeviceAPI.setDeviceErrorState(deviceSession.getPapercutDeviceId(),
                    Messages.getString(SharpOsaMessagesPackage.class, Locale.getDefault(),
                        "sharp-osa.validation.browser.not-browser-n2", new String[0]));
            }
            // This message uses the request's locale, while the device error state above uses the
            // server's default locale.
            throw new BrowserNotSupportedException(Messages.getString(SharpOsaMessagesPackage.class,
                request.getLocale(), "sharp-osa.validation.browser.not-browser-n2", new String[0]));
        }
    }

    public static boolean isShowHomeButton(HttpServletRequest request, ExtDeviceAPI extDeviceAPI, SharpOsaManager sharpOsaManager) {
        // The home button is shown when there is no session or the session is disabled. It is
        // hidden only when the stored DEVICE_FUNCTIONS_ON_LOGIN value is exactly "Y",
        // case-sensitive and with no option default, unlike getDeviceConfigBoolean.
        return DeviceSessionUtil.getSession(sharpOsaManager, request)
            .filter(DeviceSession::isEnabled)
            .map(session -> !"Y".equals(extDeviceAPI.getDeviceConfig(
                session.getPapercutDeviceId(),
                ConfigUtil.getDeviceConfigKey(session.getPapercutDeviceId(),
                    SharpOsaConfigOption.DEVICE_FUNCTIONS_ON_LOGIN, extDeviceAPI))))
            .orElse(true);
    }

}
