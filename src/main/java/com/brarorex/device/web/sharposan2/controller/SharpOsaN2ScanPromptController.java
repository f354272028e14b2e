/*
 * Adapts the scan prompt screen in two ways. The prompt timeout can be overridden per device
 * through configuration. The errorMessage model attribute comes either from a message key looked
 * up in the request locale or from raw text passed in the request.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanPromptController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for Scan Prompt action
 */
@SharpOsaN2Controller
public class SharpOsaN2ScanPromptController extends ScanPromptController {

  /**
   * Spring autowires this protected constructor, and every argument goes straight to the base
   * class.
   */
  @Autowired
  protected SharpOsaN2ScanPromptController(ExtDeviceAPI extDeviceAPI,
                                           @SharpOsaN2 DeviceResources resources,
                                           @SharpOsaN2 DeviceStyle style,
                                           MessageSource messageSource,
                                           UserSession userSession,
                                           EventBus eventBus,
                                           ResourceConfig resourceConfig,
                                           ScanSettings scanSettings) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
  }

  @Override
  protected int getScanPromptTimeoutSeconds(long deviceId) {
    // Base timeout, passed to parseInteger as its default and returned when no per-device value is
    // configured.
    int defaultTimeout = super.getScanPromptTimeoutSeconds(deviceId);

    // For example, a configured value of "30" gives 30 seconds, while no entry keeps the base
    // timeout.
    return getDeviceConfig(deviceId, ConfigUtil.getDeviceConfigKey(deviceId,
        SharpOsaN2ConfigOption.TIMEOUT_SCAN_PROMPT_SECS, extDeviceAPI))
        .map(str -> ConfigUtil.parseInteger(str, defaultTimeout))
        .orElse(defaultTimeout);
  }

  /**
   * Spring runs this before each handler in this controller and places the result in the model
   * under errorMessage.
   */
  @ModelAttribute("errorMessage")
  public String getErrorMessage(@RequestParam(name = "errorMessage", required = false) String errorMessage,
                                @RequestParam(name = "error-message-key", required = false) String errorMessageKey,
                                Locale locale) {
    // A non-blank key wins over raw text. With error-message-key=x and errorMessage=y, the result
    // is the localized text for x.
    if (StringUtils.isNotBlank(errorMessageKey)) {
      return getMessage(errorMessageKey, locale);
    }

    // Without a usable key, the raw parameter is returned, which is null when it is absent.
    return errorMessage;
  }

}
