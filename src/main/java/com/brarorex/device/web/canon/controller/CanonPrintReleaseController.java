/*
 * Canon print release controller that adds a second GET handler for the release page, used when
 * the request carries a perror parameter. That handler stores the error text in a thread-local,
 * renders through the inherited showPrintReleaseScreen, and then clears the value.
 * getPrinterErrorMessage returns the thread-local value, so a call to it on the same thread during
 * that render sees the error. Whether cost is shown is read from per-device config.
 */
package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.canon.util.CanonUtils;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.PrintReleaseController;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.model.PrintReleaseEnabled;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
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

@CanonController
public class CanonPrintReleaseController extends PrintReleaseController {

    /**
     * The mapping's params condition requires this parameter, so its presence alone routes a
     * request to showPrintReleaseScreenWithError.
     */
    private static final String PRINTER_ERROR_PARAM = "perror";

    private final CanonUtils canonUtils;
    // 暂存打印机错误讯息
    private final ThreadLocal<String> printerError = new ThreadLocal<>();

    /**
     * Style comes after userSession in this parameter list but is passed to the superclass in a
     * different position, so the order here need not match the super call.
     */
    @Autowired
    public CanonPrintReleaseController(ExtDeviceAPI extDeviceAPI, ExtDeviceReleaseAPI extDeviceReleaseAPI,
                                       @Canon DeviceResources resources, MessageSource messageSource,
                                       UserSession userSession, @Canon DeviceStyle style, EventBus eventBus,
                                       ResourceConfig resourceConfig, CanonUtils canonUtils) {
        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);

        this.canonUtils = canonUtils;
    }

    /** 打印机错误时的 GET 方法，显示带打印机错误讯息的打印释放页面。 */
    @GetMapping(path = "/{deviceId}/print-release", params = {PRINTER_ERROR_PARAM})
    public String showPrintReleaseScreenWithError(Locale locale, Model model,
                                                  @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled long deviceId,
                                                  @RequestParam(PRINTER_ERROR_PARAM) String printerError,
                                                  @RequestParam(name = "print-settings-updated", defaultValue = "false")
                                                          boolean printSettingsUpdated) {

        // Set before rendering, so any getPrinterErrorMessage call made during
        // showPrintReleaseScreen on this thread returns the text.
        this.printerError.set(printerError);
        try {
            return showPrintReleaseScreen(locale, model, deviceId, printSettingsUpdated);
        } finally {
            // Removing the value in finally clears it even when rendering throws. A pooled thread
            // that later serves a request without perror then reads null instead of a stale error.
            this.printerError.remove();
        }
    }

    @Nullable
    @Override
    protected String getPrinterErrorMessage(long deviceId, Locale locale) {
        // Returns null for any request not routed through showPrintReleaseScreenWithError, because
        // that is the only place the value is set.
        return printerError.get();
    }

    @Override
    protected boolean isShowCost(long deviceId) {
        // The config key comes from CanonUtils mapping RELEASE_SHOW_COST, and the inherited
        // getDeviceConfigBoolean then reads it for this device.
        return getDeviceConfigBoolean(deviceId,
                canonUtils.getDeviceConfigKey(CommonConfigOption.RELEASE_SHOW_COST));
    }
}
