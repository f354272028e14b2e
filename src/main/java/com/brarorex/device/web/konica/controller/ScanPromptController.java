/*
 * Controls the prompt shown after a scan pass, where the user chooses to scan more pages or send.
 * The GET schedules a one-shot delivery timer, using the device's configured timeout in seconds,
 * and stores it on the device session. If it fires, it removes the scan session from the active
 * jobs and delivers the document, logging out to home when that scan session is still current. The
 * POST "scan" handler cancels the timer and redirects to scan progress with scanMore=true. The
 * POST "send" handler cancels the timer, removes the active job, delivers on a background thread,
 * and then points the device browser at the completion page or an error page.
 */
package com.brarorex.device.web.konica.controller;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.brarorex.device.web.konica.ApiUtils;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.ioption.KonicaSoapOutboundBrowser;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.session.UserSession;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.lang.scan.JobCompleteRequest;
import com.brarorex.server.lang.service.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringEscapeUtils;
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
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/konica/ioption/{deviceId}/" + ScanPromptController.PAGE_URI)
public class ScanPromptController extends AbstractScanController {

    // scanPrompt - deviceId

    private static final Logger logger = LoggerFactory.getLogger(ScanPromptController.class);

    public static final String PAGE_URI = "scanPrompt";
    /**
     * Line-length limit passed to ApiUtils.formatMultiline when building the prompt text.
     */
    private static final int MAX_MSG_LINE_LENGTH = 120;

    private final ExtDeviceAPI extDeviceApi;
    private final ConfigManager configManager;
    private final MessageSource messageSource;

    @Autowired
    public ScanPromptController(final ExtDeviceAPI extDeviceAPI,
            final ConfigManager configManager, final MessageSource messageSource) {
        this.extDeviceApi = extDeviceAPI;
        this.configManager = configManager;
        this.messageSource = messageSource;
    }

    @RequestMapping(method = RequestMethod.GET)
    public String prompt(@PathVariable final long deviceId, @ModelAttribute final LayoutData layoutData, final Model model, final Locale locale)
            throws ServiceException {

        final DeviceSession deviceSession = getDeviceSession(deviceId);

        // Used both as the timer delay in seconds and as the scanPromptTimeout model value, so the
        // page and the server-side timer share one figure.
        final int timeout = deviceSession.getDeviceConfig().getTimeoutScanPromptSend();

        // The job ID and scan session ID are captured now, so the timer task works with the values
        // from when the prompt was shown, even if the session moves on later.
        final String scanJobId = deviceSession.getScanJobIdPaperCut();
        final String sessionId = deviceSession.getCurrentPanelUserSession().getCurrentScanSession()
                .getSessionID();

        // A new single-thread scheduler is created on each GET and shut down after scheduling; its
        // thread exists only to run this one delayed task.
        ScheduledExecutorService scanDeliverTimerExecutor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("km-scan-deliver-timer-%d").build());
        // Removing the session from active jobs first marks the job as closed to further pages
        // before delivery starts.
        ScheduledFuture<?> scanDeliverTimer = scanDeliverTimerExecutor.schedule(() -> {
            // Nothing more will be added to this job
            deviceSession.getActiveScanJobs().remove(sessionId);
            logger.debug("Delivering scan document: deviceId {}, scanJobId {}, sessionID {}", deviceId, scanJobId, sessionId);

            boolean userActive = false;
            try {
                // Check if user is still active (i.e. scan was not sent separately)
                final UserSession userSession = deviceSession.getCurrentPanelUserSession();
                // A matching session ID means the user is still in the same scan session, so the
                // document is delivered and the panel is logged out to home. Example: if the panel
                // now has a different scan session, userActive stays false and delivery happens
                // below instead.
                if (userSession.getCurrentScanSession().getSessionID().equals(sessionId)) {
                    userActive = true;

                    logger.debug("delivering scan document {} and logging out scan session {} for user {} on device {}",
                            scanJobId, sessionId, userSession.getRealUsername(), deviceId);

                    deviceSession.deliverScanDocument(scanJobId);
                    logoutToHome(deviceSession);
                }
            } catch (SetupException e) {
                logger.error("Error in locking device: {}", e.getMessage());
            } catch (ServiceException e) {
                // user session must have changed
                logger.error("User scan session {} is not active : {}", sessionId, e.getMessage());
            }

            // Covers a changed session and a ServiceException thrown while reading the current
            // user session before userActive was set, so the document is still delivered.
            if (!userActive) {
                logger.debug("delivering scan document {} for inactive user session {} on device {}",
                        scanJobId, sessionId, deviceId);
                deviceSession.deliverScanDocument(scanJobId);
            }
        }, timeout, TimeUnit.SECONDS);
        // Storing the future lets scan and send cancel it through cancelScanDeliverTimer before
        // they act.
        getDeviceSession(deviceId).setScanDeliverTimer(scanDeliverTimer);

        // By default a ScheduledThreadPoolExecutor still runs already-delayed tasks after
        // shutdown, so this stops new work without cancelling the timer, and the thread ends once
        // the task has run.
        scanDeliverTimerExecutor.shutdown();

        // Only show logout button when device logout enabled
        if (deviceSession.getDeviceConfigBoolean("ext-device.konica-minolta.enable.screen-logout-button", false)) {
            layoutData.setShowLogoutButton(true);
        }

        model.addAttribute("message", getSendOrScanMoreMsgString(locale));
        model.addAttribute("scanPromptTimeout", timeout);

        return "konica/scanPrompt";
    }

    /**
     * Joins two localized prompt lines with ApiUtils.formatMultiline at MAX_MSG_LINE_LENGTH. The
     * result is HTML-escaped first, and only then are newlines replaced with <br />, so the
     * inserted tags are not escaped.
     */
    private String getSendOrScanMoreMsgString(Locale locale) {
        List<String> messages = new ArrayList<>();
        messages.add(messageSource.getMessage("scan.scan-more-with-originals.prompt.line-1", null, locale));
        messages.add(messageSource.getMessage("scan.scan-more-with-originals.prompt.line-2", null, locale));

        return StringEscapeUtils.escapeHtml(ApiUtils.formatMultiline(messages, MAX_MSG_LINE_LENGTH)).replace("\n", "<br />");
    }

    /**
     * Chosen when the submitted form carries a "scan" parameter; the sibling handler matches
     * "send".
     */
    @RequestMapping(method = RequestMethod.POST, params = "scan")
    public String scan(@PathVariable final long deviceId, final RedirectAttributes redirectAttributes) throws ServiceException {
        logger.info("Scanning further pages");

        // Cancelled first so automatic delivery cannot fire while further pages are being scanned
        // into the same job.
        getDeviceSession(deviceId).cancelScanDeliverTimer();

        // A plain (non-flash) redirect attribute becomes the query parameter scanMore=true, which
        // scanGet reads.
        redirectAttributes.addAttribute("scanMore", true);
        return "redirect:" + getUriFactory().getScanProgressControllerPath(deviceId);
    }

    @RequestMapping(method = RequestMethod.POST, params = "send")
    public String send(@PathVariable final long deviceId, final Locale locale, final Model model)
            throws ServiceException {
        logger.info("Sending scan job");

        // Cancelled before delivery so the timer task cannot deliver the same job a second time.
        getDeviceSession(deviceId).cancelScanDeliverTimer();

        final DeviceSession deviceSession = getDeviceSession(deviceId);
        // Does the same active-job removal the timer task would have done, using the scan session
        // that is current at the time of the request.
        deviceSession.getActiveScanJobs()
                .remove(deviceSession.getCurrentPanelUserSession().getCurrentScanSession().getSessionID());
        final KonicaSoapOutboundBrowser device = (KonicaSoapOutboundBrowser) deviceSession.getDevice();

        // Deliver the scan in the background while the progress page is shown on the device
        ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("km-scan-file-copy-%d").build());
        // Delivery runs off the request thread, so the progress page is returned at once. The
        // reason returned by deliverScanDocument chooses the next page: SUCCESS goes to the device
        // URL for "scanCompleted", and anything else goes to an error page built from the reason
        // message with "scanActions" as its target.
        executor.execute(() -> {
                final String scanJobIdPaperCut = deviceSession.getScanJobIdPaperCut();

                String destinationUri;
                JobCompleteRequest reason = deviceSession.deliverScanDocument(scanJobIdPaperCut);
                if (reason.getReason().equals(CompleteReason.SUCCESS)){
                    destinationUri = device.getDeviceUrl("scanCompleted").toString();
                } else {
                    destinationUri = getCommonService().getErrorMessageUri(device,
                            reason.getReasonMessage(), "scanActions", locale);
                }

                // Failures here are only logged, so the panel keeps showing the sending page. The
                // scan session ID is read when the task runs, not when the request arrived.
                try {
                    device.changeScanBrowserUrl(destinationUri,
                            deviceSession.getCurrentPanelUserSession().getCurrentScanSession().getSessionID());
                } catch (SetupException | ServiceException e) {
                    logger.error("Error changing device browser URL", e);
                }
        });

        // Lets the single queued task finish, after which the executor's thread ends.
        executor.shutdown();

        model.addAttribute("messageKey", "scan.progress.sending");
        return ScanProgressController.PAGE_PATH;
    }
}
