/*
 * Serves the HP scan-in-progress page by filling in hooks of ScanInProgressController: the HP
 * template path and the cancel redirect path. It also adds two model attributes, which Spring
 * supplies to every handler in this controller. forceScanPrompt comes from the shared
 * ScanSettings. isCanceling echoes the optional canceling request parameter, which
 * HpScanLifecycleController.cancelScan sets to true when it redirects back here after posting a
 * cancel request.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanInProgressController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.scan.HpScan;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@HpScan
@HpController
public class HpScanInProgressController extends ScanInProgressController {

    private static final String PAGE_TEMPLATE = "hp/scan/scan-in-progress";
    private static final String FORCE_SCAN_PROMPT_ATTR = "forceScanPrompt";
    private static final String CANCELING_ATTR = "isCanceling";

    /**
     * This has no leading slash and names the same segment as the /{deviceId}/scan-cancel POST
     * handler in HpScanLifecycleController.
     */
    private static final String SCAN_CANCEL_PATH = "scan-cancel";

    @Autowired
    protected HpScanInProgressController(
            final ExtDeviceAPI extDeviceAPI,
            @Hp final DeviceResources resources,
            @Hp final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig,
            final ScanSettings scanSettings
    ) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
    }

    @Override
    protected String getScanCancelRedirectUrl() {
        return SCAN_CANCEL_PATH;
    }

    @Override
    protected String getPageTemplate(final RedirectAttributes redirectAttributes) {
        return PAGE_TEMPLATE;
    }

    @ModelAttribute(FORCE_SCAN_PROMPT_ATTR)
    public boolean isForceScanPrompt() {
        return this.scanSettings.isForceScanPrompt();
    }

    @ModelAttribute(CANCELING_ATTR)
    public boolean isCanceling(
            @RequestParam(name = "canceling", required = false, defaultValue = "false") final boolean canceling
    ) {
        return canceling;
    }
}
