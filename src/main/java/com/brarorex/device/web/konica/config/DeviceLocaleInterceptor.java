/*
 * Sets the Spring request locale for device pages, choosing the device session's locale first,
 * then the locale in the device's config, and finally the locale the servlet request reports. The
 * device id comes from the deviceId path variable when present, otherwise from the URI helper. The
 * request always continues; failures in the locale lookup or the resolver are only logged.
 */
package com.brarorex.device.web.konica.config;

import com.brarorex.device.web.konica.KMDeviceManager;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.helper.KMRequestUriHelper;
import com.brarorex.device.web.konica.service.DeviceSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.support.RequestContextUtils;

public class DeviceLocaleInterceptor implements HandlerInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(DeviceLocaleInterceptor.class);

  public static final String DEVICE_ID_PATH_VARIABLE = "deviceId";
  private final KMDeviceManager deviceManager;
  private final KMRequestUriHelper uriHelper;

  DeviceLocaleInterceptor(
      final KMDeviceManager deviceManager, KMRequestUriHelper uriHelper) {

    this.deviceManager = deviceManager;
    this.uriHelper = uriHelper;
  }

  public boolean preHandle(
      final HttpServletRequest request, final HttpServletResponse response, final Object handler) {

    // Resolved outside the try, so a non-numeric deviceId (NumberFormatException) or a helper
    // failure propagates instead of being logged.
    long deviceId = getDeviceId(request);
    try {
      Locale deviceLocale = getDeviceLocale(deviceId, request.getLocale());
      LocaleResolver resolver = RequestContextUtils.getLocaleResolver(request);
      resolver.setLocale(request, response, deviceLocale);
    } catch (Exception e) {
      logger.error("Failed to set request locale for device '{}': {}", deviceId, e);
    }
    return true;
  }

  private long getDeviceId(final HttpServletRequest request) {
    // orElse takes an already computed value, so extractDeviceId runs even when the path variable
    // is present; a deviceId of "42" still returns 42.
    return Optional.ofNullable(uriHelper.getPathVariables(request).get(DEVICE_ID_PATH_VARIABLE))
        .map(Long::parseLong)
        .orElse(uriHelper.extractDeviceId(request));
  }

  private Locale getDeviceLocale(final long deviceId, final Locale requestLocale)
      throws ServiceException {

    DeviceSession deviceSession = deviceManager.getDeviceSession(deviceId);
    // Example: a null session locale with a French config locale gives French; when both are null,
    // the request locale is used.
    return Optional.ofNullable(deviceSession.getDeviceSessionLocale())
        .or(
            () ->
                Optional.ofNullable(deviceSession.getDeviceConfig().getLocale()))
        .orElse(requestLocale);
  }
}
