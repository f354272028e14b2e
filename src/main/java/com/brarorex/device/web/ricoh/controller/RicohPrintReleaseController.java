/*
 * Adds a print-release endpoint that carries a printer error message in the perror query parameter
 * and shows it on the normal release screen. It also reads the show-cost flag from device
 * configuration. showPrintReleaseScreen takes no error argument, so the value reaches
 * getPrinterErrorMessage through a per-thread slot that lives only for one request.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.PrintReleaseController;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.model.PrintReleaseEnabled;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;

import java.util.Locale;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

@RicohController
public class RicohPrintReleaseController extends PrintReleaseController {

    private static final String PRINTER_ERROR_PARAM = "perror";

    /**
     * Kept per thread so that concurrent requests served by this one controller instance never see
     * each other's error text. It holds a value only while showPrintReleaseScreenWithError runs.
     */
    private final ThreadLocal<String> printerError = new ThreadLocal<>();

    @Autowired
    public RicohPrintReleaseController(
            final ExtDeviceAPI extDeviceAPI,
            final ExtDeviceReleaseAPI extDeviceReleaseAPI,
            @Ricoh final DeviceResources resources,
            final MessageSource messageSource,
            final UserSession userSession,
            @Ricoh final DeviceStyle style,
            final EventBus eventBus,
            final ResourceConfig resourceConfig) {
        super(
                extDeviceAPI,
                extDeviceReleaseAPI,
                resources,
                style,
                messageSource,
                userSession,
                eventBus,
                resourceConfig);
    }

    /**
     * Mapped only for requests that carry the perror parameter, for example
     * /42/print-release?perror=Jam.
     */
    @GetMapping(path = "/{deviceId}/print-release", params = PRINTER_ERROR_PARAM)
    public String showPrintReleaseScreenWithError(
            Locale locale,
            Model model,
            @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled final long deviceId,
            @RequestParam(PRINTER_ERROR_PARAM) String printerError,
            @RequestParam(name = "print-settings-updated", defaultValue = "false") final boolean printSettingsUpdated) {
        this.printerError.set(printerError);
        try {
            return showPrintReleaseScreen(locale, model, deviceId, printSettingsUpdated);
        } finally {
            this.printerError.remove();
        }
    }

    @Nullable
    @Override
    protected String getPrinterErrorMessage(long deviceId, Locale locale) {
        // Null outside showPrintReleaseScreenWithError, which means there is no error to show.
        return printerError.get();
    }

    @Override
    protected boolean isShowCost(final long deviceId) {
        // Looks up RELEASE_SHOW_COST under the device-specific key built by
        // RicohUtils.getDeviceConfigKey.
        return getDeviceConfigBoolean(
                deviceId,
                RicohUtils.getDeviceConfigKey(CommonConfigOption.RELEASE_SHOW_COST));
    }
}
