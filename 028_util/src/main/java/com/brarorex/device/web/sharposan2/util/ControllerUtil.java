package com.brarorex.device.web.sharposan2.util;

import biz.papercut.pcng.util.Messages;

import com.brarorex.device.web.controller.BrowserNotSupportedException;
import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.SharpOsaN2MessagesPackage;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.sharp.BrowserConfigValidator;

import java.util.Locale;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Utility functions that assist with creating MVC controllers.
 */
public final class ControllerUtil {

    /**
     * Blocks instantiation, since this class only holds static helpers.
     */
    private ControllerUtil() {
    }

    /**
     * Gets the "User-Agent" header string from the HTTP request.
     */
    public static String getRequestUserAgent(HttpServletRequest request) {
        // Servlet requests return null when the header is absent.
        return request.getHeader("User-Agent");
    }

    /**
     * Checks to see if it's likely that it's the initial browser request.
     */
    public static boolean isInitialBrowserRequest(HttpServletRequest request) {
        // This is a guess based only on the user agent matching the OPEN_SYSTEMS config.
        return BrowserConfigValidator.isValidBrowserConfig(BrowserConfigValidator.BrowserConfig.OPEN_SYSTEMS, getRequestUserAgent(request));
    }

    /**
     * Determines if the current requester uses a supported web browser.
     *
     * @param request request from the browser
     * @return true if the browser of the current request is supported
     */
    public static boolean isBrowserSupported(HttpServletRequest request) {
        final String userAgent = getRequestUserAgent(request);
        final boolean isFxBrowser = BrowserConfigValidator.isValidBrowserConfig(BrowserConfigValidator.BrowserConfig.NET_FRONT_FX, userAgent);
        final boolean isBeBrowser = BrowserConfigValidator.isValidBrowserConfig(BrowserConfigValidator.BrowserConfig.NET_FRONT_BE, userAgent);
        // A browser matching either the NetFront FX or the NetFront BE config is accepted. Every
        // other user agent is rejected.
        return isFxBrowser || isBeBrowser;
    }

    /**
     * Verifies if the current browser is supported. Throws a {@link BrowserNotSupportedException} if unsupported.
     *
     * @param request         request from the browser
     * @param extDeviceAPI    device service
     * @param deviceSession   current session to update
     */
    public static void verifyBrowserSupport(HttpServletRequest request, ExtDeviceAPI extDeviceAPI, @Nullable DeviceSession deviceSession) {
        if (!isBrowserSupported(request)) {
            // Without a session there is no device ID, so only the exception reports the failure
            // and the device is not put into an error state.
            if (deviceSession != null) {
                // Flag the session as using an incompatible browser.
                deviceSession.setIncompatibleBrowser();
                // Put the device into an error state describing the incompatible browser.
                extDeviceAPI.setDeviceErrorState(deviceSession.getPapercutDeviceId(),
                        Messages.getString(SharpOsaN2MessagesPackage.class, Locale.getDefault(), "sharp-osa-n2.validation.browser.not-browser-n2"));
            }

            // The exception text uses the request's locale, while the device error state above
            // uses the server's default locale. The exception is thrown whether or not a session
            // exists.
            throw new BrowserNotSupportedException(
                    Messages.getString(SharpOsaN2MessagesPackage.class, request.getLocale(), "sharp-osa-n2.validation.browser.not-browser-n2"));
        }
    }

    /**
     * Checks to see whether the current MFD user interface should show the home button, based on the
     * "DEVICE_FUNCTIONS_ON_LOGIN" device config setting.
     */
    public static boolean isShowHomeButton(HttpServletRequest request, ExtDeviceAPI extDeviceAPI, SharpOsaN2Manager sharpOsaN2Manager) {
        // The home button is hidden only when the config value is exactly "Y". Case matters, so
        // "y", a missing value or any other value keeps it shown.
        return DeviceSessionUtil.getSession(sharpOsaN2Manager, request)
                .filter(DeviceSession::isEnabled)
                .map(session ->
                        !"Y".equals(extDeviceAPI.getDeviceConfig(
                                session.getPapercutDeviceId(), ConfigUtil.getDeviceConfigKey(session.getPapercutDeviceId(),
                                        SharpOsaN2ConfigOption.DEVICE_FUNCTIONS_ON_LOGIN, extDeviceAPI)))
                )
                // Show the home button by default if there is no enabled session.
                .orElse(true);
    }

}
