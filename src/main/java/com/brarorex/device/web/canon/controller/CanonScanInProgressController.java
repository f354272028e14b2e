/*
 * Builds the model for the scan-in-progress page from the session's scan settings, scan job,
 * shared account and charging choices, then names the template that renders it. addModelAttributes
 * turns each setting into the name the device side expects and special-cases the 11x17 size.
 * getPageTemplate answers the same view path whatever redirect attributes it is given. When these
 * two hooks run is decided by ScanInProgressController.
 */
package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanInProgressController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@CanonController
public class CanonScanInProgressController extends ScanInProgressController {

    /**
     * Sent in place of the enum name when the selected size is SIZE_11X17.
     */
    private final String PAPER_SIZE_LEDGER = "LEDGER";

    @Autowired
    protected CanonScanInProgressController(final ExtDeviceAPI extDeviceAPI,
                                            @Canon final DeviceResources resources,
                                            @Canon final DeviceStyle style,
                                            final MessageSource messageSource,
                                            final UserSession userSession,
                                            final EventBus eventBus,
                                            final ResourceConfig resourceConfig,
                                            final ScanSettings scanSettings) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
    }

    protected void addModelAttributes(Model model) {
        // Scan Settings
        model.addAttribute("duplexMode", scanSettings.getDuplexMode().getName());
        model.addAttribute("colorMode", scanSettings.getColorMode().getName());

        // Some paper sizes don't translate from Papercut's enum to Canon enum
        if (PaperSizeEnum.SIZE_11X17.equals(scanSettings.getPaperSize())) {
            model.addAttribute("paperSize", PAPER_SIZE_LEDGER);
        } else if (scanSettings.getPaperSize() != null) {
            model.addAttribute("paperSize", scanSettings.getPaperSize().getName());
        }

        // Unlike paper size, dpi, duplex, color, orientation and file type are dereferenced
        // directly, so each must already be set when this runs.
        model.addAttribute("dpi", scanSettings.getDpi().asInteger());
        model.addAttribute("orientation", scanSettings.getOrientation().getName());
        model.addAttribute("fileType", scanSettings.getFileType().getMfdType().getName());
        model.addAttribute("jobBuildingEnabled", scanSettings.isForceScanPrompt());

        // With no scan job in the session, the page gets an empty job id rather than no attribute.
        model.addAttribute("jobId", userSession.getScanJob().map(CommonScanJob::getServerJobId).orElse(""));

        Long accountId = getUserSession().getSharedAccountId();
        // A missing shared account becomes a null attribute value, not the text "null".
        model.addAttribute("accountId", accountId != null ? accountId.toString() : null);

        // comment and invoiced are added only when account details were selected; otherwise the
        // template sees neither.
        userSession.getSelectedAccountDetails().ifPresent(chargingSettings -> {
            model.addAttribute("comment", chargingSettings.getComment());
            model.addAttribute("invoiced", chargingSettings.isInvoiced());
        });
        model.addAttribute("username", userSession.getUsername());
    }

    protected String getPageTemplate(RedirectAttributes redirectAttributes) {
        return "canon/scan/scan-in-progress";
    }
}
