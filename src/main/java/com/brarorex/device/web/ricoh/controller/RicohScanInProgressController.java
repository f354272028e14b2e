/*
 * Fills the model for the scan-in-progress page of this device family. addModelAttributes copies
 * the chosen scan settings as names, the user and shared account details, and an "isA4Only" flag
 * derived from the stored device capabilities. It then adds per-device high-compression PDF,
 * edge-erase and compression settings read through RicohUtils, and the server job id when a scan
 * job exists in the user session. The page template is fixed.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanInProgressController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.ricoh.RicohConfigOption;
import com.brarorex.device.web.ricoh.scan.RicohScanCapabilities;
import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.ChargingSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@RicohController
public class RicohScanInProgressController extends ScanInProgressController {

    private static final Logger logger = LoggerFactory.getLogger(RicohScanInProgressController.class);

    /**
     * Used only for the per-device configuration reads in addScanConfigSettingToModel.
     */
    private final RicohUtils utils;

    /**
     * Model keys; the account keys match those set by RicohScanActionController so both templates
     * use the same names.
     */
    private static final String ATTR_USER_NAME = "userName";
    private static final String ATTR_ACCOUNT_ID = "accountId";
    private static final String ATTR_COMMENT = "comment";
    private static final String ATTR_INVOICED = "invoiced";
    private static final String ATTR_ACCOUNT_NAME = "accountName";

    @Autowired
    public RicohScanInProgressController(final ExtDeviceAPI extDeviceAPI,
                                         @Ricoh final DeviceResources resources,
                                         @Ricoh final DeviceStyle style,
                                         final MessageSource messageSource,
                                         final UserSession userSession,
                                         final EventBus eventBus,
                                         final ResourceConfig resourceConfig,
                                         final ScanSettings scanSettings,
                                         final RicohUtils ricohUtils) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
        this.utils = ricohUtils;
    }

    protected void addModelAttributes(final Model model) {
        // Each setting is passed as a string: enum settings by getName(), the dpi by toString(),
        // and the file type by the name of its device-side type.
        model.addAttribute("duplexMode", scanSettings.getDuplexMode().getName());
        model.addAttribute("colorMode", scanSettings.getColorMode().getName());
        model.addAttribute("dpi", scanSettings.getDpi().toString());
        model.addAttribute("orientation", scanSettings.getOrientation().getName());
        model.addAttribute("fileType", scanSettings.getFileType().getMfdType().getName());
        model.addAttribute("paperSize", scanSettings.getPaperSize().getName());
        model.addAttribute("isPromptForMoreEnabled", scanSettings.isForceScanPrompt());
        model.addAttribute(ATTR_USER_NAME, getUserSession().getUsername());
        // The account name and id are null when no shared account is selected.
        model.addAttribute(ATTR_ACCOUNT_NAME, userSession.getSelectedSharedAccount().map(a -> a.getAccountFullName()).orElse(null));
        model.addAttribute(ATTR_ACCOUNT_ID, getUserSession().getSharedAccountId() != null ?
                getUserSession().getSharedAccountId().toString() : null);
        // Missing account details give an empty comment and invoiced false, so these two
        // attributes are never null.
        model.addAttribute(ATTR_COMMENT, getUserSession().getSelectedAccountDetails()
                .map(ChargingSettings::getComment)
                .orElse(StringUtils.EMPTY));
        model.addAttribute(ATTR_INVOICED, getUserSession().getSelectedAccountDetails()
                .map(ChargingSettings::isInvoiced)
                .orElse(false));

        // Capabilities are those stored on the server for the session's device, such as the ones
        // RicohScanCapabilitiesController saves.
        final Map<String, ?> capabilities = extDeviceAPI.getDeviceCapabilities(getUserSession().getDeviceId());
        // The null check short-circuits, so a device with no stored capabilities gets isA4Only
        // false instead of a NullPointerException.
        model.addAttribute("isA4Only", capabilities != null &&
                RicohScanCapabilities.isA4Only(RicohScanCapabilities.getPaperSizesFromMap(capabilities)));

        addScanConfigSettingToModel(model);
        // scanJobId is added only when the session holds a scan job; otherwise the attribute is
        // absent rather than null.
        getUserSession().getScanJob()
                .ifPresent(scanJob -> model.addAttribute("scanJobId", scanJob.getServerJobId()));
    }

    /**
     * The redirect attributes are ignored; the same template is always returned.
     */
    protected String getPageTemplate(final RedirectAttributes redirectAttributes) {
        return "ricoh/scan/scan-in-progress";
    }

    private void addScanConfigSettingToModel(final Model model) {
        // The device id comes from the user session, not from the request.
        final long deviceId = getUserSession().getDeviceId();
        // The boolean settings come from getDeviceConfigBoolean. The string settings fall back to
        // "1" for both compression levels and "10" for the edge-erase width in millimetres when
        // the device has no value. The attribute names keep their exact case, including the
        // capitalized "EdgeEraseEnabled", "EdgeEraseValueMM" and "CompressionLevel".
        model.addAttribute("highCompressionImageQualityPriority",
                utils.getDeviceConfigBoolean(deviceId, RicohConfigOption.SCAN_HIGH_COMPRESSION_PDF_IMAGE_QUALITY_PRIORITY));
        model.addAttribute("highCompressionColorCompressionLevel",
                utils.getDeviceConfig(deviceId, RicohConfigOption.SCAN_HIGH_COMPRESSION_PDF_COLOR_COMPRESSION_LEVEL).orElse("1"));
        model.addAttribute("highCompressionPDFEnabled",
                utils.getDeviceConfigBoolean(deviceId, CommonConfigOption.SCAN_HIGH_COMPRESSION_PDF_ENABLED));
        model.addAttribute("EdgeEraseEnabled",
                utils.getDeviceConfigBoolean(deviceId, RicohConfigOption.SCAN_EDGE_ERASE_ENABLED));
        model.addAttribute("EdgeEraseValueMM",
                utils.getDeviceConfig(deviceId, RicohConfigOption.SCAN_EDGE_ERASE_VALUE_MILLIMETERS).orElse("10"));
        model.addAttribute("CompressionLevel",
                utils.getDeviceConfig(deviceId, RicohConfigOption.SCAN_COLOR_COMPRESSION_LEVEL).orElse("1"));
    }
}
