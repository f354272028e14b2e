package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.PrintSettingsController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpOxpEntExtDevice;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Print settings for HP devices; only the cost display differs from the base class.
 */
@HpController
public class HpPrintSettingsController extends PrintSettingsController {


    @Autowired
    public HpPrintSettingsController(
            final ExtDeviceAPI extDeviceApi,
            final ExtDeviceReleaseAPI extDeviceReleaseApi,
            @Hp final DeviceResources resources,
            @Hp final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig) {

        super(extDeviceApi, extDeviceReleaseApi, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    /**
     * HP specific due to existence of both CHARGED_PRINT_JOBS_ONLY and SHOW_COST_PRINT_JOBS_ONLY setting scenarios
     * in {@link HpOxpEntExtDevice}. Intended to allow control whether cost hint should be appended to each print settings
     * name that are fetched.
     *
     * @param deviceId the device being queried for
     * @return whether this specific device should show print settings cost along with currency symbol in HP
     */
    @Override
    protected boolean isShowCost(final long deviceId) {
        // Cost display comes from the Enterprise device's own flag. An id not found as that type
        // falls back to the base class.
        return extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class)
                .map(HpOxpEntExtDevice::isShowCost)
                .orElseGet(() -> super.isShowCost(deviceId));
    }

}
