/*
 * Wires the shared phonebook scan screen into this platform by extending ScanPhonebookController.
 * It passes the SharpOsaN2-qualified resources and style, plus the user and config managers the
 * base constructor takes, and adds no behaviour of its own.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanPhonebookController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.ConfigManager;
import com.brarorex.server.lang.service.UserManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Controller for Scan Phonebook action
 */
@SharpOsaN2Controller
public class SharpOsaN2ScanPhonebookController extends ScanPhonebookController {

  /**
   * Spring fills all ten arguments, and the qualifiers select which DeviceResources and
   * DeviceStyle beans are injected.
   */
  @Autowired
  public SharpOsaN2ScanPhonebookController(ExtDeviceAPI extDeviceAPI,
                                           @SharpOsaN2 DeviceResources resources,
                                           @SharpOsaN2 DeviceStyle style,
                                           MessageSource messageSource,
                                           UserSession userSession,
                                           EventBus eventBus, ScanSettings scanSettings,
                                           UserManager userManager,
                                           ConfigManager configManager,
                                           ResourceConfig resourceConfig) {

    // Arguments are forwarded unchanged, in the base constructor's order, with userManager and
    // configManager placed between scanSettings and resourceConfig.
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings,
          userManager, configManager, resourceConfig);
  }

}
