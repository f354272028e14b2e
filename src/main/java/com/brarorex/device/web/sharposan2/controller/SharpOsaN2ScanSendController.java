/*
 * Binds the shared scan-send screen to this platform by extending ScanSendController with the
 * SharpOsaN2-qualified resources and style. All behaviour comes from the base class.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanSendController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Controller for Scan Send action
 */
@SharpOsaN2Controller
public class SharpOsaN2ScanSendController extends ScanSendController {

  /**
   * Spring uses this protected constructor for injection. Its seven arguments go to the base
   * constructor as given, and no extra fields are kept.
   */
  @Autowired
  protected SharpOsaN2ScanSendController(ExtDeviceAPI extDeviceAPI,
                                         @SharpOsaN2 DeviceResources resources,
                                         @SharpOsaN2 DeviceStyle style,
                                         MessageSource messageSource,
                                         UserSession userSession,
                                         EventBus eventBus, ResourceConfig resourceConfig) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
  }
}
