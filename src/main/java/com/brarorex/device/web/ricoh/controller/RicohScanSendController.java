/*
 * Serves the Ricoh scan-send step on top of the shared scan-send controller. The default
 * job-completion event is turned off. Before every handler, the device ID and details of the
 * session's scan job go into the model. When the page is chosen, the current request's parameters
 * update the session's page count and decide between the Ricoh scan-send template and the base
 * choice.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanSendController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@RicohController
public class RicohScanSendController extends ScanSendController {

    private static final Logger logger = LoggerFactory.getLogger(RicohScanSendController.class);

    @Autowired
    public RicohScanSendController(final ExtDeviceAPI extDeviceAPI,
                                   final @Ricoh DeviceResources resources,
                                   final @Ricoh DeviceStyle style,
                                   final MessageSource messageSource,
                                   final UserSession userSession,
                                   final EventBus eventBus,
                                   final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    /**
     * Only logs, so the base class's completion event is not sent for Ricoh devices.
     */
    @Override
    protected void sendJobCompletedEvent(final boolean alreadyTimedOut, final boolean scanNewDocument) {
        logger.debug("Skipping default scan job completion event for Ricoh.");
    }

    @ModelAttribute
    public void populateModel(final Model model, final @PathVariable("deviceId") long deviceId) {
        model.addAttribute("deviceId", deviceId);
        userSession.getScanJob().ifPresent(scanJob -> {
            model.addAttribute("scanJobId", scanJob.getServerJobId());
            model.addAttribute("fileType", scanJob.getFileType().getName());
        });
    }

    @Override
    protected String getPageTemplate(final RedirectAttributes redirectAttributes,
                                     final boolean alreadyTimedOut, final boolean scanNewDocument) {

        // Show the Ricoh scan-send page when timed out or an upload is still pending
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        if (attributes != null) {
            HttpServletRequest request = attributes.getRequest();
            // The request comes from Spring's thread-bound request context, not from a method
            // parameter.
            String pagesCompletedStr = request.getParameter("scans-completed");

            if (pagesCompletedStr != null) {
                try {
                    // A non-numeric value is ignored and the previous count is kept. The count is
                    // stored before the branch below, so it is updated even when the base template
                    // is chosen.
                    int pagesCompleted = Integer.parseInt(pagesCompletedStr);
                    userSession.getScanJob().ifPresent(scanJob -> scanJob.setPagesCompleted(pagesCompleted));
                } catch (NumberFormatException e) {
                    // Do nothing
                }
            }

            // The check is a case-sensitive comparison with "true". For example,
            // alreadyTimedOut=false with pending-upload=true shows the Ricoh page, while
            // pending-upload=TRUE or no parameter falls through to the base class.
            if (alreadyTimedOut || ("true".equals(request.getParameter("pending-upload")))) {
                logger.debug("Showing scan-send page.");
                // The flags are set as request attributes so the directly rendered template can
                // read them. redirectAttributes is not used on this path.
                request.setAttribute("scanNewDocument", scanNewDocument);
                request.setAttribute("alreadyTimedOut", alreadyTimedOut);
                return "ricoh/scan/scan-send";
            }
        }

        // When the request has not timed out and has no pending upload, the base controller picks
        // the page.
        return super.getPageTemplate(redirectAttributes, alreadyTimedOut, scanNewDocument);
    }
}
