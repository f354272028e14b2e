/*
 * Provides the Ricoh scan-settings screen by handing every dependency unchanged to the shared
 * scan-settings controller. The only Ricoh-specific inputs are the @Ricoh-annotated resources and
 * style. It changes one behaviour, which is that the scan-prompt checkbox flag is always on.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanSettingsController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@RicohController
public class RicohScanSettingsController extends ScanSettingsController {

    @Autowired
    public RicohScanSettingsController(final ExtDeviceAPI extDeviceAPI,
                                       final @Ricoh DeviceResources resources,
                                       final @Ricoh DeviceStyle style,
                                       final MessageSource messageSource,
                                       final UserSession userSession,
                                       final EventBus eventBus,
                                       final ScanSettings scanSettings,
                                       final ResourceConfig resourceConfig) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    /**
     * This overrides the base hook and answers true for every Ricoh device, regardless of device,
     * session or scan settings. The base controller's checkbox logic therefore always sees the
     * option as enabled for Ricoh.
     */
    @Override
    protected boolean isShowScanPromptCheckbox() {
        return true;
    }
}
