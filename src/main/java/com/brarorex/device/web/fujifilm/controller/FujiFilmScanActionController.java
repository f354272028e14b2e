/*
 * Extends the shared scan action page for FujiFilm devices with a second GET route and an
 * always-visible scan prompt checkbox. The route is chosen when the request has a too-many-jobs
 * parameter. It renders the same page through the inherited showScanActionPage, passing a
 * localized device-busy error message.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanActionController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.DetailedScanAction;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

@FujiFilmController
public class FujiFilmScanActionController extends ScanActionController {

    @Autowired
    public FujiFilmScanActionController(
            final ExtDeviceAPI extDeviceAPI,
            @FujiFilm final DeviceResources resources,
            @FujiFilm final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ScanSettings scanSettings,
            final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    /**
     * Spring selects this mapping only when too-many-jobs is present, whatever its value; requests
     * without it go to the base mapping. page defaults to 1 when omitted, and scanAction is bound
     * from the model attribute named scanAction.
     */
    @GetMapping(value = "/{deviceId}/scan-action", params = "too-many-jobs")
    public String showScanActionPageWithBusyError(
            final Model model,
            final Locale locale,
            @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId,
            @RequestParam(value = "page", defaultValue = "1") final int page,
            @ModelAttribute("scanAction") final DetailedScanAction scanAction) {
        return showScanActionPage(
                model,
                locale,
                deviceId,
                getMessage("device.web.validation.scan-ticket.device-busy-error", locale),
                page, scanAction);
    }

    @Override
    protected boolean isShowScanPromptCheckbox() {
        // Returning true always shows the scan prompt checkbox on these devices.
        return true;
    }
}
