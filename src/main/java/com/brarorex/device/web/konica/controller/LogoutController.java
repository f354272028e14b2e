/*
 * Logs the user out. When the screen logout button is enabled in the device config, it first asks
 * the device itself to log the user out over its outbound interface. Only if that call throws does
 * it go on to clear the device session and redirect to the init page.
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.KonicaSoapOutbound;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.service.DeviceSession;

import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/konica/ioption/{deviceId}/logout")
public class LogoutController extends AbstractController {
    private static final Logger logger = LoggerFactory.getLogger(
            LogoutController.class);

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST})
    public String logout(@PathVariable long deviceId, HttpServletResponse resp)
            throws ServiceException {
        // validate
        DeviceSession deviceSession = getDeviceSession(deviceId);

        logger.debug("-- logout: {}", deviceSession.getLoginContext());

        // The feature flag defaults to false, so without config the device-side logout is skipped.
        if (deviceSession.getDeviceConfigBoolean(
                "ext-device.konica-minolta.enable.screen-logout-button", false)) {

            KonicaSoapOutbound device = deviceSession.getDevice();
            try {
                logger.debug("Logging out user from device {}", deviceId);
                // The logout targets the device's auth application number.
                device.userLogout(device.getAuthAppNo());
                resp.setStatus(HttpStatus.OK.value());
                // Returning null after setting status 200 means no view is rendered. On this path
                // the device session is not cleared.
                return null;
            } catch (SetupException ex) {
                // ignore setup exception; error 21 most likely means nobody was logged in
                if (ex.getMessage().contains("error=21")) {
                    logger.debug("MFD unable to logout user. Most likely no one is logged in.");
                } else {
                    // Any other setup error is only logged. Control then falls through to the
                    // session clear below, the same as for error 21.
                    logger.debug("Attempting to logout, MFD responded with unexpected error: {}",
                            ex.getMessage());
                }
            }
        }


        // clear session
        logger.debug("Clearing device session");
        // The session is cleared before the redirect so the init page starts with no login
        // context.
        deviceSession.logout();
        return "redirect:" + getUriFactory().getInitControllerPath(deviceId);
    }
}
