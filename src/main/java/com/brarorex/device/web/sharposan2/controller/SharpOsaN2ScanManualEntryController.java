/*
 * Binds the shared manual-entry scan controller to the SharpOsaN2 device family without adding any
 * behaviour: the constructor only forwards its injected collaborators to the parent. The
 * @SharpOsaN2 qualifiers on the resources and style parameters pick the Sharp-specific beans,
 * while the remaining dependencies are injected unqualified.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanManualEntryController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.ConfigManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@SharpOsaN2Controller
public class SharpOsaN2ScanManualEntryController extends ScanManualEntryController {

  /**
   * The class holds no fields, so all state lives in the parent; the arguments must stay in the
   * order the parent constructor declares.
   */
  @Autowired
  public SharpOsaN2ScanManualEntryController(final ExtDeviceAPI extDeviceAPI,
                                             @SharpOsaN2 final DeviceResources resources,
                                             @SharpOsaN2 final DeviceStyle style,
                                             final MessageSource messageSource,
                                             final UserSession userSession,
                                             final EventBus eventBus,
                                             final ScanSettings scanSettings,
                                             final ResourceConfig resourceConfig,
                                             final ConfigManager configManager) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig, configManager);
  }
}
