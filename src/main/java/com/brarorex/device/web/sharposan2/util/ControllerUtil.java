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

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import javax.annotation.Nullable;

public final class ControllerUtil {

  private ControllerUtil() {
  }

  /**
   * Returns the "User-Agent" header from the request.
   *
   * @param request a {@link HttpServletRequest}
   * @return the request's user agent string
   */
  public static String getRequestUserAgent(HttpServletRequest request) {

    // The servlet API returns null when the header is absent; the null is passed on to the
    // validator unchanged.
    return request.getHeader("User-Agent");
  }

  /**
   * Returns {@code true} iff the initial (I) request is sent from a browser running on an Open
   * System.
   *
   * @see BrowserConfigValidator.BrowserConfig#OPEN_SYSTEMS
   */
  public static boolean isInitialBrowserRequest(HttpServletRequest request) {

    // Checks only the OPEN_SYSTEMS configuration, independent of the NetFront checks in
    // isBrowserSupported.
    return BrowserConfigValidator
        .isValidBrowserConfig(BrowserConfigValidator.BrowserConfig.OPEN_SYSTEMS,
            getRequestUserAgent(request));
  }

  /**
   * Returns {@code true} iff the request is sent from a supported browser.
   *
   * @see BrowserConfigValidator.BrowserConfig#NET_FRONT_NX
   * @see BrowserConfigValidator.BrowserConfig#NET_FRONT_BE
   */
  public static boolean isBrowserSupported(HttpServletRequest request) {

    String userAgent = getRequestUserAgent(request);

    final boolean isFxBrowser = BrowserConfigValidator.isValidBrowserConfig(
        BrowserConfigValidator.BrowserConfig.NET_FRONT_NX, userAgent);
    final boolean isBeBrowser = BrowserConfigValidator.isValidBrowserConfig(
        BrowserConfigValidator.BrowserConfig.NET_FRONT_BE, userAgent);

    // Matching either NetFront configuration is enough.
    return isFxBrowser || isBeBrowser;
  }

  /**
   * Verify that the request is sent from a {@link ControllerUtil#isBrowserSupported supported
   * browser}.
   *
   * @param request a {@link HttpServletRequest}
   * @throws BrowserNotSupportedException if the current request was not sent from a supported
   *     browser
   * @see ControllerUtil#isBrowserSupported(HttpServletRequest)
   */
  public static void verifyBrowserSupport(
      HttpServletRequest request, ExtDeviceAPI extDeviceAPI, @Nullable DeviceSession deviceSession) {

    if (!isBrowserSupported(request)) {
      // The device is flagged and put into an error state only when a session exists. The
      // exception below is thrown either way.
      if (deviceSession != null) {
        deviceSession.setIncompatibleBrowser();

        extDeviceAPI.setDeviceErrorState(
            deviceSession.getPapercutDeviceId(),
            Messages.getString(
                SharpOsaN2MessagesPackage.class,
                // Log device errors in the default locale, not in the browser's locale
                Locale.getDefault(),
                "sharp-osa-n2.validation.browser.not-browser-n2"));
      }

      // The message shown to the user follows the request locale, while the device error above
      // uses the server default locale.
      throw new BrowserNotSupportedException(
          Messages.getString(
              SharpOsaN2MessagesPackage.class,
              request.getLocale(),
              "sharp-osa-n2.validation.browser.not-browser-n2"));
    }
  }

  /**
   * Controls display of the home button on a page header
   *
   * @return {@code true} iff the home button can be shown
   */
  public static boolean isShowHomeButton(HttpServletRequest request,
      final ExtDeviceAPI extDeviceAPI, final SharpOsaN2Manager sharpOsaN2Manager) {

    // Reads the raw config value rather than using getDeviceConfigBoolean. Only an exact "Y" hides
    // the button: "y" shows it, and the option's default is not applied when the value is unset.
    return DeviceSessionUtil.getSession(sharpOsaN2Manager, request)
        .filter(DeviceSession::isEnabled)
        // Hide the home button when device functions on login is set.
        // If there's no enabled session, then display it.
        .map(session -> !"Y"
            .equals(extDeviceAPI.getDeviceConfig(session.getPapercutDeviceId(),ConfigUtil.getDeviceConfigKey(
                session.getPapercutDeviceId(), SharpOsaN2ConfigOption.DEVICE_FUNCTIONS_ON_LOGIN,
                extDeviceAPI))))
        .orElse(true);
  }
}
