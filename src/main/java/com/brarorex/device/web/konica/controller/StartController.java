/*
 * Entry page of the device login flow. Each GET first resets the device session: it logs out,
 * clears the guest and anonymous flags and nulls the auto-released job count. It then counts the
 * enabled authentication modes. When the only counted mode is username/password or ID login, it
 * redirects straight to that login page. Otherwise it renders the start menu with a flag for each
 * mode, the guest access label, the welcome texts and an optional login instruction.
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.KMExtDeviceConfig;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/konica/ioption/{deviceId}/start")
public class StartController extends AbstractController {

  private static final Logger logger =
      LoggerFactory.getLogger(StartController.class);

  @RequestMapping(method = RequestMethod.GET)
  public String start(
      @PathVariable final long deviceId,
      Model model,
      @ModelAttribute("layoutData") final LayoutData layoutData)
      throws ServiceException {
    // The session is cleared before anything else, so the menu or login redirect always starts
    // from a logged-out state.
    DeviceSession deviceSession = getServiceManager().getDeviceSession(deviceId);
    deviceSession.logout();
    deviceSession.setGuestAccessLogin(false);
    deviceSession.setAnonymousLogin(false);
    deviceSession.setAutoReleasedJobsCount(null);
    AuthenticationOptions authModes = deviceSession.getAuthenticationOptions();
    logger.debug("-- start: id={}, authModes={}", deviceId, authModes);

    // Calculate the number of auth options available
    int optionCount = 0;
    // Card login is not counted, so a device allowing only ID and card login still gets a count of
    // 1 and is redirected to the ID page.
    if (authModes.isEnableAutoLogin()) {
      optionCount++;
    }
    if (authModes.isAllowLoginByUsernamePassword()) {
      optionCount++;
    }
    if (authModes.isAllowLoginById()) {
      optionCount++;
    }

    // Optimization: redirect to skip the menu when asking for username/ID only
    if (optionCount == 1) {
      // If auto login is the single counted option, neither branch matches and the menu is still
      // rendered. The redirect targets resolve relative to this URL, so loginIdNumber is a sibling
      // path under the same device id.
      if (authModes.isAllowLoginByUsernamePassword()) {
        return "redirect:loginUsername";
      }
      if (authModes.isAllowLoginById()) {
        return "redirect:loginIdNumber";
      }
    }

    KMExtDeviceConfig deviceConfig = deviceSession.getDeviceConfig();

    model.addAttribute("optionCount", optionCount);
    model.addAttribute("autoLogin", authModes.isEnableAutoLogin());
    model.addAttribute("username", authModes.isAllowLoginByUsernamePassword());
    model.addAttribute("idNumber", authModes.isAllowLoginById());
    model.addAttribute("swipeCard", authModes.isAllowLoginByCard());
    // The guest access label is added only when auto login is allowed but not enabled; when auto
    // login is enabled it already counts as an option.
    if (authModes.isAllowAutoLogin() && !authModes.isEnableAutoLogin()) {
      model.addAttribute("guestAccess", deviceConfig.getGuestAccessLabel());
    }
    model.addAttribute("welcome1", deviceConfig.getWelcomeOverride1());
    model.addAttribute("welcome2", deviceConfig.getWelcomeOverride2());

    // Display license status if a message is set
    String licenseStatus =
        deviceSession.getDeviceConfigString(
            "ext-device.konica-minolta.login-instruction", "");
    // The config lookup defaults to an empty string, so licenseStatus is added only when the
    // login-instruction key holds non-blank text.
    if (StringUtils.isNotBlank(licenseStatus)) {
      model.addAttribute("licenseStatus", licenseStatus);
    }
    layoutData.setShowFooter(true);

    return "konica/start";
  }
}
