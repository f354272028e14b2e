/*
 * Serves the GET boot page for a device. It reads the device's locale and custom logo settings
 * through the ExtDeviceAPI from KMCommonService, and hands the LocaleResolver a locale: the device
 * locale when it parses, otherwise the request locale. It then fills the model with a LayoutData
 * and the boot request parameters, and renders the "konica/boot" view.
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.KMCommonService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.LocaleResolver;

/**
 * This controller handles requests to boot.html.
 */
@Controller
@RequestMapping("/konica/ioption/{deviceId}/boot.html")
public class BootController {

  private static final Logger logger = LoggerFactory.getLogger(BootController.class);

  private final KMCommonService kmCommonService;
  /**
   * Receives the locale chosen in boot through setLocale, so that later locale resolution for this
   * client sees it; it is injected from the bean passed as extensibleSessionLocaleResolver.
   */
  private final LocaleResolver localeResolver;

  @Autowired
  public BootController(final KMCommonService kmCommonService, final LocaleResolver extensibleSessionLocaleResolver) {
    this.kmCommonService = kmCommonService;
    this.localeResolver = extensibleSessionLocaleResolver;
  }

  /**
   * Every request parameter is required by default, so a missing one fails the request before this
   * method runs; timeout, screenHeight and screenWidth must also convert to int.
   */
  @RequestMapping(method = RequestMethod.GET)
  public String boot(
      @PathVariable final long deviceId,
      @RequestParam("url") final String url,
      @RequestParam("host") final String host,
      @RequestParam("timeout") final int timeout,
      @RequestParam("screenHeight") final int screenHeight,
      @RequestParam("screenWidth") final int screenWidth,
      @RequestParam("openapi_version") final String openApiVersion,
      @RequestParam("show_debug") final String showDebug,
      final Model model,
      HttpServletRequest request,
      HttpServletResponse response,
      Locale locale
  ) {
    logger.debug("-- boot: host={}, url={}", host, url);

    // A value of "DEFAULT" in any letter case means the device has no locale of its own and the
    // request locale is used.
    String localeString = kmCommonService.getExtDeviceAPI().getDeviceConfig(deviceId, "ext-device.konica-minolta.locale");

    String customLogoFilename = kmCommonService.getExtDeviceAPI().getDeviceConfig(deviceId, "ext-device.konica-minolta.browser.custom-logo-filename");

    Locale deviceLocale = null;
    try {
      // Mapping "DEFAULT" to null makes LocaleUtils.toLocale return null. A value such as "en_AU"
      // yields that locale, while a malformed value throws IllegalArgumentException, which is
      // logged, and deviceLocale stays null.
      deviceLocale = LocaleUtils.toLocale("DEFAULT".equalsIgnoreCase(localeString) ? null : localeString);
    } catch (IllegalArgumentException e) {
      logger.error("Error parsing device locale '{}'", localeString);
    }

    // When deviceLocale is null the request locale is stored instead, so the resolver always
    // receives a locale.
    this.localeResolver.setLocale(request, response, Optional.ofNullable(deviceLocale).orElse(locale));

    boolean useModernUi = this.kmCommonService.isUseModernUi(deviceId);

    LayoutData layoutData = new LayoutData(kmCommonService.getLogoPath(customLogoFilename, useModernUi) , false, false);
    // Fall back to the default panel size when the device doesn't report one
    layoutData.setScreenHeight((screenHeight > 0) ? screenHeight : 440);
    // A reported width of 0 or less becomes 800, and 1024 stays 1024; height falls back to 440 the
    // same way.
    layoutData.setScreenWidth((screenWidth > 0) ? screenWidth : 800);
    layoutData.setUseModernUi(useModernUi);

    model.addAttribute("layoutData", layoutData);
    model.addAttribute("url", url);
    model.addAttribute("host", host);
    model.addAttribute("timeout", timeout);
    model.addAttribute("openApiVersion", openApiVersion);
    // BooleanUtils.toBoolean gives true only for "true", "on" or "yes" in any letter case, and
    // false for any other value.
    model.addAttribute("showDebug", BooleanUtils.toBoolean(showDebug));
    model.addAttribute("request", request);
    return "konica/boot";
  }
}
