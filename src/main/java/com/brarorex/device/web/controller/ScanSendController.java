/*
 * Finishes an integrated scan job when its send URL is requested by GET or POST. showScanSending
 * first posts a ScanJobCompletedEvent for the session's current job onto the event bus, then
 * redirects to the scan-complete page. The event records whether the prompt had already timed out
 * and whether the user asked to scan a new document, and the same two flags are forwarded as query
 * parameters on the redirect. Both steps are overridable hooks; a session without a started job
 * throws IllegalStateException before any event is posted.
 */
package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanJobCompletedEvent;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public abstract class ScanSendController extends DeviceController {

    public static final String SCAN_SEND_MAPPING_URI = "/{deviceId}/scan-send";

    private static final Logger logger = LoggerFactory.getLogger(ScanSendController.class);

    protected ScanSendController(final ExtDeviceAPI extDeviceAPI,
                                 final DeviceResources resources,
                                 final DeviceStyle style,
                                 final MessageSource messageSource,
                                 final UserSession userSession,
                                 final EventBus eventBus,
                                 final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    /**
     * Both GET and POST reach this handler; each flag defaults to false when its parameter is
     * absent.
     */
    @RequestMapping(path = SCAN_SEND_MAPPING_URI, method = {RequestMethod.GET, RequestMethod.POST})
    public String showScanSending(@PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId,
                                  @RequestParam(name = "alreadyTimedOut", defaultValue = "false") final boolean alreadyTimedOut,
                                  @RequestParam(value = "scan-new-document", defaultValue = "false") final boolean scanNewDocument,
                                  final RedirectAttributes redirectAttributes) {

        // The event is posted before the redirect is built, so if there is no job the exception
        // ends the request with no redirect.
        sendJobCompletedEvent(alreadyTimedOut, scanNewDocument);

        return getPageTemplate(redirectAttributes, alreadyTimedOut, scanNewDocument);
    }

    protected void sendJobCompletedEvent(final boolean alreadyTimedOut, final boolean scanNewDocument) {
        // The job comes from the user session, so this must follow a scan that stored a job there.
        final CommonScanJob<? extends Serializable> scanJob =
            userSession
                .getScanJob()
                .orElseThrow(() -> new IllegalStateException("Cannot send scan job, no job started"));

        logger.debug("Sending scan complete event for scan job: {}", scanJob);

        final ScanJobCompletedEvent<? extends CommonScanJob<? extends Serializable>> completedEvent =
                new ScanJobCompletedEvent<>(scanJob);

        // With alreadyTimedOut=true and no scan-new-document parameter, the event carries
        // fromTimeout true and scanNewDocument false.
        completedEvent.setFromTimeout(alreadyTimedOut);
        completedEvent.setScanNewDocument(scanNewDocument);

        // Every call posts a new event, so a repeated request posts another event for the same
        // session job.
        eventBus.post(completedEvent);
    }

    protected String getPageTemplate(final RedirectAttributes redirectAttributes,
                                     final boolean alreadyTimedOut,
                                     final boolean scanNewDocument) {

        // The redirect uses the same parameter names this handler accepts, so scan-complete
        // receives the flags under identical keys.
        redirectAttributes.addAttribute("alreadyTimedOut", alreadyTimedOut);
        redirectAttributes.addAttribute("scan-new-document", scanNewDocument);

        // A relative redirect, so /42/scan-send leads to
        // /42/scan-complete?alreadyTimedOut=false&scan-new-document=false.
        return "redirect:scan-complete";
    }
}
