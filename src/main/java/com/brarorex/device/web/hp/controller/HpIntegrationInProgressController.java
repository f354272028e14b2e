/*
 * Serves the integration-in-progress page for @Hp devices. A GET renders the
 * hp/integration-in-progress template with the logout button hidden. A POST to the same path only
 * logs that the page loaded and answers 200 with an empty body. Neither handler reads or changes
 * device state.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.DeviceController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseStatus;

@HpController
public class HpIntegrationInProgressController extends DeviceController {

    private static final Logger logger = LoggerFactory.getLogger(HpIntegrationInProgressController.class);

    /**
     * Path pattern with * in place of the device id, so it matches this page for any device, for
     * example /42/integration-in-progress.
     */
    public static final String PAGE_PATH = "/*/integration-in-progress";
    private static final String PAGE_TEMPLATE = "hp/integration-in-progress";

    @Autowired
    public HpIntegrationInProgressController(final ExtDeviceAPI extDeviceAPI,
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

    /**
     * The device id is used only for logging, and the returned view name is the same for every
     * device.
     */
    @GetMapping(path = "/{deviceId}/integration-in-progress")
    public String integrationInProgress(@DeviceId @PathVariable("deviceId") final long deviceId, final Model model) {

        logger.debug("integration in progress for device {}", deviceId);

        // Marks the page to render without a logout button; the spinner page in HpKioskController
        // sets the same flag.
        model.addAttribute("hideLogoutButton", true);
        
        return PAGE_TEMPLATE;
    }

    /**
     * Marks the integration-in-progress page as successfully loaded.
     * @param deviceId The device id.
     */
    @PostMapping(path = "/{deviceId}/integration-in-progress")
    @ResponseStatus(HttpStatus.OK)
    public void integrationInProgressLoadedSuccessfully(@DeviceId @PathVariable("deviceId") final long deviceId) {
        // The void return with @ResponseStatus(OK) means the reply is status 200 with no view or
        // body. The call's only effect is this debug log line.
        logger.debug("integration-in-progress page successfully loaded for device: {}", deviceId);
    }
}
