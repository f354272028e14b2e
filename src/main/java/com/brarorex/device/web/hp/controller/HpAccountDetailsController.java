/*
 * Registers the account-details pages for devices using the @Hp resources and style, with all page
 * behaviour inherited from AccountDetailsController.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.AccountDetailsController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@HpController
public class HpAccountDetailsController extends AccountDetailsController {
    
    @Autowired
    public HpAccountDetailsController(final ExtDeviceAPI extDeviceAPI,
                                      @Hp final DeviceResources resources,
                                      @Hp final DeviceStyle style,
                                      final MessageSource messageSource,
                                      final UserSession userSession,
                                      final EventBus eventBus,
                                      final ResourceConfig resourceConfig) {
        super(
                extDeviceAPI,
                resources,
                style,
                messageSource,
                userSession,
                eventBus,
                resourceConfig
        );
    }
}
