/*
 * Before each handler runs, parses the numeric device id from the path segment after "ricoh" and
 * sets the request locale through the Spring LocaleResolver. The first source is
 * extDeviceAPI.getUserLocale. If that gives nothing, either the logged-in user's default locale or
 * the device's own language setting is used, and ricohUtils.getLocale is the final fallback.
 * Errors after the device lookups are logged and the request continues.
 */
package com.brarorex.device.web.ricoh;

import biz.papercut.pcng.ext.device.ExtDeviceIntegrationAPI;

import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Interceptor that manages locale changes for Ricoh devices.
 */
@Component
public class RicohLocaleInterceptor implements HandlerInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(RicohLocaleInterceptor.class);

  private final ExtDeviceAPI extDeviceAPI;
  private final RicohUtils ricohUtils;

  private final RicohDeviceLocale ricohDeviceLocale;

  private final ExtDeviceIntegrationAPI extDeviceIntegrationAPI;

  private final UserSession userSession;


  @Autowired
  RicohLocaleInterceptor(final ExtDeviceAPI extDeviceAPI,
                         final RicohUtils ricohUtils,
                         final ExtDeviceIntegrationAPI extDeviceIntegrationAPI,
                         final RicohDeviceLocale ricohDeviceLocale,
                         final UserSession userSession) {
      this.extDeviceIntegrationAPI = extDeviceIntegrationAPI;
      this.extDeviceAPI = extDeviceAPI;
      this.ricohUtils = ricohUtils;
      this.ricohDeviceLocale = ricohDeviceLocale;
      this.userSession = userSession;
  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
                           Object handler) {

    // The device id is the path segment following "ricoh"
    int idStartIndex = request.getRequestURI().indexOf('/', request.getRequestURI().indexOf("ricoh")) + 1;
    // For /ricoh/42/home, indexOf("ricoh") is 1 and the next '/' is at 6, so the id starts at 7;
    // the following '/' is at 9, which gives the id 42. The URI needs a '/' after a numeric id.
    int idEndIndex = request.getRequestURI().indexOf('/', idStartIndex);
    long deviceId = Long.parseLong(request.getRequestURI().substring(idStartIndex, idEndIndex));

    // These two lookups sit outside the try block, so their exceptions propagate instead of being
    // logged.
    boolean deviceInUse = extDeviceAPI.getDeviceStatus(deviceId).isInUse();
    Locale localeToUse = extDeviceAPI.getUserLocale(deviceId);

    try {
      if (localeToUse == null) {
        // When the device is in use, the user's default locale is chosen unless the session is an
        // authenticated guest login, and a null session also takes this branch. An idle device or
        // an authenticated guest uses the device language instead.
        if (deviceInUse && (userSession == null || !userSession.isAuthenticated() || !userSession.isGuestLogin())) {
          // User's saved PaperCut locale
          String username = extDeviceIntegrationAPI.getLoggedInUsername(deviceId);
          localeToUse = extDeviceAPI.getUserDefaultLocale(username);
          if (localeToUse != null) {
            logger.debug("Locale '{}' resolved from user default for user '{}'.", localeToUse,
                username);
          }
        } else {
          // Locale from device Language Settings
          localeToUse = ricohDeviceLocale.getDeviceLocale(deviceId);
          if (localeToUse != null) {
            logger.debug("Locale '{}' resolved from device locale for device {}.", localeToUse,
                deviceId);
          }
        }
      }

      // Reached when every earlier source returned null, including the user-default and
      // device-locale lookups.
      if (localeToUse == null) {
        // Fallback: device's default language from configuration
        localeToUse = ricohUtils.getLocale(deviceId);
        logger.debug("Locale '{}' resolved from Ricoh utilities for device {}.",localeToUse, deviceId);
      }

      RequestContextUtils.getLocaleResolver(request).setLocale(request, response, localeToUse);
    } catch (Exception e) {
      logger.error("Failed to set request locale for device '{}': {}", deviceId, e);
    }

    // Returning true lets the request continue to its handler whether or not setting the locale
    // succeeded.
    return true;
  }
}
