/*
 * Canon variant of the language selection screen. It passes the shared collaborators to the parent
 * controller and keeps a CanonDeviceLocale to record a chosen locale per device id. setLocale
 * parses a non-blank locale string, stores it for that device, then builds a redirect view name
 * from the last path segment of the redirect argument.
 */
package com.brarorex.device.web.canon.controller;

import biz.papercut.pcng.util.LocaleUtils;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.canon.CanonDeviceLocale;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.LanguageSelectionController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * Canon-specific implementation of language selection controller.
 */
@CanonController
public class CanonLanguageSelectionController extends LanguageSelectionController {

  private static final Logger logger = LoggerFactory.getLogger(CanonLanguageSelectionController.class);

  /**
   * Per-device locale store injected by the constructor; setLocale is the only code here that
   * writes to it.
   */
  final CanonDeviceLocale deviceLocale;

  @Autowired
  protected CanonLanguageSelectionController(ExtDeviceAPI extDeviceAPI,
      @Canon DeviceResources resources,
      @Canon DeviceStyle style,
      MessageSource messageSource,
      UserSession userSession,
      EventBus eventBus,
      ResourceConfig resourceConfig,
      CanonDeviceLocale deviceLocale) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    this.deviceLocale = deviceLocale;
  }

  /**
   * Stores the selected locale as the device locale.
   *
   * @param deviceId the device identifier
   * @param locale the selected locale string
   * @param redirect the redirect URL after setting locale
   * @return redirect to the last path segment of the given URL
   */
  public String setLocale(@PathVariable long deviceId, String locale, String redirect) {
    // A null, empty or whitespace-only locale skips storing, but the redirect below is still
    // returned.
    if (StringUtils.isNotBlank(locale)) {
      logger.debug("Setting device {} userLocale and deviceLocale to '{}'", deviceId, locale);
      deviceLocale.setDeviceLocale(deviceId, LocaleUtils.getLocaleFromString(locale));
    }

    // For "/app/canon/menu" the last slash is at index 10, so the result is "redirect:menu"; with
    // no slash, lastIndexOf gives -1 and the whole string is kept.
    return "redirect:"
        + redirect.substring(redirect.lastIndexOf('/') + 1);
  }
}
