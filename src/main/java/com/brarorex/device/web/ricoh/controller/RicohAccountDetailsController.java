package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.AccountDetailsController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Only wires the Ricoh-qualified resources and style into the shared account details behaviour.
 * The annotation places it under /ricoh.
 */
@RicohController
public class RicohAccountDetailsController extends AccountDetailsController {

  /**
   * @param extDeviceAPI              The device api to use
   * @param resources                 The resources to show in the page
   * @param style                     The style to apply to the page
   * @param messageSource             The source to resolve messages
   * @param userSession               The current users session
   * @param eventBus                  The event bus to use
   * @param resourceConfig            The resource config to use
   */
  @Autowired
  public RicohAccountDetailsController(
      final ExtDeviceAPI extDeviceAPI,
      @Ricoh final DeviceResources resources,
      @Ricoh final DeviceStyle style,
      final MessageSource messageSource,
      final UserSession userSession,
      final EventBus eventBus,
      final ResourceConfig resourceConfig
  ) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
  }
}
