/*
 * Handles the POST that follows a device login. It reads the current username from the login
 * service and fails if there is none. It then redirects to account selection when the session
 * requires an account and none is set yet, and to authenticate otherwise.
 */
package com.brarorex.device.web.konica.controller;

import com.google.common.base.Preconditions;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.service.KMLoginService;
import com.brarorex.server.lang.ext.device.AccountSelectionOptions;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/konica/ioption/{deviceId}/loginDevice")
public class LoginDeviceController extends AbstractController {

  private static final Logger logger = LoggerFactory.getLogger(LoginDeviceController.class);

  private final KMLoginService kmLoginService;

  @Autowired
  public LoginDeviceController(KMLoginService kmLoginService) {
    this.kmLoginService = kmLoginService;
  }

  @RequestMapping(method = RequestMethod.POST)
  public String loginDevice(
      @PathVariable long deviceId)
      throws ServiceException {

    logger.debug("loginDevice-e:");

    DeviceSession deviceSession = getServiceManager().getDeviceSession(deviceId);
    // get username
    String username = kmLoginService.getCurrentUsername(null, deviceSession);

    // checkState throws IllegalStateException with the device id filled in when no username is
    // found, so neither redirect is reached.
    Preconditions.checkState(username != null,
        "Cannot continue - no current login exists on device %s", deviceId);

    // validate
    AccountSelectionOptions accountSelectionOptions = deviceSession.getAccountSelectionOptions();

    logger.debug("-- loginDevice: user={}, accountSelectionOptions={}", username,
        accountSelectionOptions);

    // Both redirects are relative to this controller's base path. The account page receives the
    // username as a query parameter.
    if (isForwardToAccountSelection(deviceSession, accountSelectionOptions)) {
      return "redirect:account?username=" + username;
    }

    return "redirect:authenticate";
  }

  /**
   * True only when account selection is required and the login context's account name is null or
   * empty.
   */
  private boolean isForwardToAccountSelection(
    DeviceSession deviceSession,
    AccountSelectionOptions accountSelectionOptions) {

    return accountSelectionOptions.isAccountSelectionRequired()
        && StringUtils.isEmpty(deviceSession.getLoginContext().getAccountName());
  }
}
