/*
 * Serves the unlock screen for a device and performs the unlock itself. The GET handler renders
 * the screen with a title chosen from the session's workflow. The POST handler may pause for some
 * A4 devices, then confirms the device session inside the current user session and marks it as
 * being in device functions. If any of those steps throws, it logs the session out and rethrows.
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.session.DeviceSessionWorkflow;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/konica/ioption/{deviceId}/unlockDevice")
public class UnlockDeviceController extends AbstractController {
  private static final Logger logger = LoggerFactory.getLogger(UnlockDeviceController.class);

  @RequestMapping(method = RequestMethod.GET)
  public String unlockDeviceScreen(
      @PathVariable final long deviceId,
      final Model model)
      throws ServiceException
  {
    logger.debug("-- unlockDevice");
    model.addAttribute("requestPath", getUriFactory().getUnlockDeviceControllerPath(deviceId));

    final DeviceSession deviceSession = getServiceManager().getDeviceSession(deviceId);
    final DeviceSessionWorkflow deviceSessionWorkflow =
        deviceSession.getLoginContext().getDeviceSessionWorkflow();
    // Calling equals on the constant avoids a null check: a null workflow, like any workflow other
    // than SCAN, gets the copier title.
    if (DeviceSessionWorkflow.SCAN.equals(deviceSessionWorkflow)) {
      model.addAttribute("titleKey", "scan.header.title");
    } else {
      model.addAttribute("titleKey", "job-release-useCopier");
    }

    return "konica/unlockDevice";
  }

  /**
   * Returns an empty 200 response when no ServiceException escapes.
   */
  @RequestMapping(method = RequestMethod.POST)
  @ResponseStatus(HttpStatus.OK)
  public void unlockDevice(@PathVariable final long deviceId) throws ServiceException {
    final DeviceSession deviceSession = getDeviceSession(deviceId);

    // The pause blocks the request thread and runs before the user session is entered, so the
    // device is only confirmed afterwards.
    delayUnlockingDevice(deviceSession);

    logger.debug(
        "-- unlockDevice: user={}, account={}",
        deviceSession.getLoginContext().getUsername(),
        deviceSession.getLoginContext().getAccountName());

    getServiceManager().withCurrentUserSession(
        deviceId,
        (userSession) -> {
          try {
            // The order matters: confirm, then notify authentication, then set the in-device flag.
            // A failure at any step skips the steps after it.
            deviceSession.confirm();

            deviceSession.notifyAuthenticate(userSession);

            // set to in device functions
            deviceSession.setInDeviceFunctions(true);
          } catch (ServiceException ex) {
            // end the current session, so the user restarts from a good state
            deviceSession.logout();

            // Rethrown after logout so the caller still sees the failure.
            throw ex;
          }
        });
  }

  /**
   * Waits two seconds before unlocking on A4 devices that have account confirmation turned off,
   * giving the device time to be ready for use.
   */
  private void delayUnlockingDevice(final DeviceSession deviceSession) {
    if (deviceSession.getDeviceConfig().isDeviceTypeA4()
        && !deviceSession.getDeviceConfig().isAccountConfirmation()) {

      final String debugInfoPrefix = deviceSession.getDevice().debugInfoPrefix();
      logger.debug(
          "{} delaying 2 second to unlock for slow a4 device",
          debugInfoPrefix);
      try {
        // Two seconds is 2000 ms. If the thread is interrupted, the rest of the wait is skipped
        // and the unlock goes ahead.
        Thread.sleep(TimeUnit.SECONDS.toMillis(2));
      } catch (final InterruptedException e) {
        logger.info("{} Couldn't go to sleep", debugInfoPrefix, e);
      }
    }
  }
}
