/*
 * Serves the page shown after a scan is sent, and the POST that closes it. The GET renders the
 * completed view, showing the logout button when the device config flag is set. The POST picks one
 * of three exits in order. With the logout flag on, it logs the user out of the scan application.
 * In the SCAN workflow, it logs out to home. Otherwise a background thread keeps trying to close
 * the scan browser page until that works or no user is logged in on the device. The POST returns
 * an empty 200 without waiting for that thread.
 */
package com.brarorex.device.web.konica.controller;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.brarorex.device.web.konica.KonicaSoapOutbound;
import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.session.DeviceSessionWorkflow;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/konica/ioption/{deviceId}/scanCompleted")
public class ScanSendController extends AbstractController {

    // scanCompleted - deviceId
    private static final Logger logger = LoggerFactory.getLogger(ScanSendController.class);

    /**
     * Matches the final segment of this controller's mapping and the name
     * ScanPromptController.send passes to getDeviceUrl on success.
     */
    public static final String PAGE_URI = "scanCompleted";

    @RequestMapping(method = RequestMethod.GET)
    public String completed(@PathVariable final long deviceId, @ModelAttribute final LayoutData layoutData)
            throws ServiceException {
        logger.debug("Scan job complete");
        // Only show logout button when device logout enabled
        if (getDeviceSession(deviceId)
                .getDeviceConfigBoolean("ext-device.konica-minolta.enable.screen-logout-button", false)) {
            layoutData.setShowLogoutButton(true);
        }
        return "konica/scanCompleted";
    }

    /**
     * Always answers with an empty 200 body once the chosen branch has started, including when
     * closing continues in the background.
     */
    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Void> close(@PathVariable final long deviceId) throws ServiceException, SetupException {
        logger.debug("-- close");

        final DeviceSession deviceSession = getDeviceSession(deviceId);
        // The logout-button flag is checked before the workflow, so the SCAN branch applies only
        // when the flag is off.
        if (deviceSession
                .getDeviceConfigBoolean("ext-device.konica-minolta.enable.screen-logout-button", false)) {
            final KonicaSoapOutbound device = deviceSession.getDevice();

            logger.debug("Logging out user from device {}", deviceId);
            // Logs out of the scan application identified by the device's scan app number.
            device.userLogout(device.getScanAppNo());
        } else if (deviceSession.getDeviceSessionWorkflow() == DeviceSessionWorkflow.SCAN) {
            logoutToHome(deviceSession);
        } else {
            // Close the page shown to the user, retrying while a user is still logged in on the device
            ExecutorService executor = Executors.newSingleThreadExecutor(
                    new ThreadFactoryBuilder().setNameFormat("km-scan-complete-close-%d").build());
            executor.execute(() -> {
                boolean pageClosed = false;
                // The logged-in user is checked before each attempt. If
                // getCurrentDeviceUsername(false) already returns null, no close is attempted at
                // all.
                while (!pageClosed && deviceSession.getCurrentDeviceUsername(false) != null) {
                    try {
                        // The device session is looked up again on each attempt rather than
                        // reusing the captured deviceSession.
                        getDeviceSession(deviceId).closeApplication(OpenApiMessageSpec.ApplicationType.BROWSER_SCAN);
                        pageClosed = true;
                    } catch (ServiceException e) {
                        logger.debug("Unable to close page, will wait and try again", e);
                        // Waits one second between failed attempts, so each retry happens about
                        // once per second while a user stays logged in.
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e1) {
                        }
                    }
                }
            });
            // Only one task is ever queued, so the thread ends once the loop exits.
            executor.shutdown();
        }

        return ResponseEntity.ok().build();
    }

}
