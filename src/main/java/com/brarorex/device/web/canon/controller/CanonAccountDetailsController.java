/*
 * Canon variant of the account details page that inherits all handling from
 * AccountDetailsController. It only supplies the superclass with its dependencies, using the
 * Canon-marked resources and style.
 */
package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.AccountDetailsController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@CanonController
public class CanonAccountDetailsController extends AccountDetailsController {

    @Autowired
    public CanonAccountDetailsController(ExtDeviceAPI extDeviceAPI, @Canon DeviceResources resources,
                                         @Canon DeviceStyle style, MessageSource messageSource, UserSession userSession,
                                         EventBus eventBus, ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }
}
