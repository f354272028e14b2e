/*
 * Handles the GET that starts or continues an integrated scan job and shows the progress page on
 * the device panel. It reads the device session and first checks for a manual-fax scan action that
 * has no recipient in session; that case cancels the job and redirects back to scan details.
 * Otherwise it gets a scan response, either by reusing the current job when scanMore is true or by
 * asking for a new one. An error status shows a message page that leads back to scan details. On
 * success it prepares the job folder for new jobs only, starts the job, and renders the progress
 * view.
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.KonicaMessagesPackage;
import com.brarorex.device.web.konica.Messages;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.controller.helper.FaxRecipientHelper;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.service.KMScanService;
import com.brarorex.server.lang.scan.IntegratedScanResponse;
import com.brarorex.server.lang.scan.ScanActionType;

import java.net.MalformedURLException;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Starts the Integrated Scan job.
 */
@Controller
@RequestMapping("/konica/ioption/{deviceId}/scanProgress")
public class ScanProgressController extends AbstractScanController {

    // scanProgress - deviceId, {+scanMore}
    // GET scanMore == true: reuses the current scan job to scan further pages.

    private static final Logger logger = LoggerFactory.getLogger(ScanProgressController.class);

    public static final String PAGE_URI = "scanProgress";
    /**
     * View name rendered by scanGet; ScanPromptController.send also renders it, with a different
     * message key.
     */
    public static final String PAGE_PATH = "konica/scanProgress";

    private final KMScanService kmScanService;
    private final FaxRecipientHelper recipientHelper;
    private final MessageSource messageSource;

    @Autowired
    public ScanProgressController(final KMScanService kmScanService, FaxRecipientHelper recipientHelper, MessageSource messageSource) {
        this.kmScanService = kmScanService;
        this.recipientHelper = recipientHelper;
        this.messageSource = messageSource;
    }

    /**
     * ScanPromptController.scan redirects here with scanMore=true to add pages to the same job; a
     * plain GET defaults scanMore to false and starts a new job.
     */
    @RequestMapping(method = RequestMethod.GET)
    public String scanGet(@PathVariable final long deviceId,
                @RequestParam(defaultValue = "false") final boolean scanMore,
                final Model model, final RedirectAttributes redirectAttributes, @ModelAttribute final LayoutData layoutData, final Locale locale)
                        throws ServiceException, MalformedURLException {

        logger.debug("scanGet-e: deviceId: {}", deviceId);

        final DeviceSession deviceSession = getDeviceSession(deviceId);

        // Each step of the chain is null-checked, so an absent scan action or action type skips
        // this guard. The type is a string, so it is compared with the enum constant's name().
        if (deviceSession.getScanAction() != null && deviceSession.getScanAction().getType() != null
                && deviceSession.getScanAction().getType().equals(ScanActionType.fax_manual.name())
                && !recipientHelper.hasRecipientInSession(deviceSession)) {
            // The job is cancelled before redirecting, and the error travels as a flash attribute
            // so it survives the redirect to scan details.
            deviceSession.cancelScanJob();
            redirectAttributes.addFlashAttribute("errorMessage", messageSource.getMessage("scan.recipient.required", null, locale));
            return "redirect:" + getUriFactory().getScanDetailsControllerPath(deviceId);
        }

        IntegratedScanResponse scanResponse;
        if (scanMore) {
            scanResponse = kmScanService.reuseCurrentScanJob(deviceSession);
        }
        else {
            scanResponse = kmScanService.getIntegratedScanResponse(deviceSession);
        }

        // Status is compared as ERROR.equals(...), so a null status does not throw and is treated
        // as success.
        if (IntegratedScanResponse.Status.ERROR.equals(scanResponse.getStatus())) {
            logger.debug("Failed to start integrated scan job: {}", scanResponse.getStatusMessage());

            // A null, empty or whitespace-only status message falls back to the localized
            // "ScanProgress.failure" text.
            final String message = StringUtils.isNotBlank(scanResponse.getStatusMessage())
                    ? scanResponse.getStatusMessage()
                    : Messages.getString(KonicaMessagesPackage.class, locale, "ScanProgress.failure");

            return displayMessagePage(
                    deviceId, redirectAttributes, message, getUriFactory().getScanDetailsControllerPath(deviceId));
        }

        // Only a new job gets a scan folder created for its job ID; a reused job skips this step
        // because its folder was made when that job first came through this method.
        if (!scanMore) {
            kmScanService.createScanFolder(scanResponse.getScanJobId());
        }

        // Runs after the folder step, so a new job's folder already exists when the job is
        // started.
        kmScanService.invokeStartJob(deviceSession, locale, scanResponse);

        // Only show logout button when device logout enabled
        if (deviceSession.getDeviceConfigBoolean("ext-device.konica-minolta.enable.screen-logout-button", false)) {
            layoutData.setShowLogoutButton(true);
        }

        // A message key is passed rather than resolved text; send uses the same view with
        // "scan.progress.sending".
        model.addAttribute("messageKey", "scan.progress.processing");
        return PAGE_PATH;
    }
}
