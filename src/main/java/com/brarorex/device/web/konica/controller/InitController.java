/*
 * Decides where a device goes after init. An error parameter renders the init view with an
 * activator-error message. A session with internal error handling enabled and a recorded internal
 * error gets a message page. On an enabled device, a card id goes to login, a set scan-app-to-home
 * flag goes to home and clears the flag, and otherwise the session locale is cleared before going
 * to start. A disabled device renders the init view with a device-disabled message. The checks run
 * in that order, so an error parameter wins over everything else.
 */
package com.brarorex.device.web.konica.controller;

import com.google.common.base.Strings;
import com.brarorex.device.web.konica.Constants;
import com.brarorex.device.web.konica.Messages;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.service.KMDeviceControllerUriFactory;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * This controller handles requests to the init page and decides where the device goes next.
 */
@Controller
@RequestMapping("/konica/ioption/{deviceId}/init")
public class InitController extends AbstractController {

  private static final Logger logger = LoggerFactory.getLogger(InitController.class);

  public static final String PAGE_URI = "init";
  public static final String PAGE_PATH = "konica/init";
  private final ExtDeviceAPI extDeviceAPI;

  @Autowired
  public InitController(ExtDeviceAPI extDeviceAPI) {
    this.extDeviceAPI = extDeviceAPI;
  }

  /**
   * No method is set, so any HTTP method reaches init. An absent cardId or error parameter arrives
   * blank and counts as not given.
   */
  @RequestMapping
  public String init(
      @PathVariable long deviceId,
      @RequestParam(value = "cardId", required = false, defaultValue = "") final String cardId,
      @RequestParam(value = "error", required = false, defaultValue = "") final String errorMessage,
      Model model,
      RedirectAttributes redirectAttributes,
      Locale locale,
      @ModelAttribute("layoutData") final LayoutData layoutData,
      @ModelAttribute("cache_serial") final String cache_serial) throws ServiceException {
    logger.debug("-- init: id={}, cardId={}, errMessage={}", deviceId, cardId, errorMessage);
    // The error path renders the init view directly without fetching the session. For example,
    // error=timeout gives messageKey activator-error with argument "timeout".
    if (StringUtils.isNotBlank(errorMessage)) {
      logger.debug("Error message received: {}", errorMessage);
      model.addAttribute("messageKey", "activator-error");
      model.addAttribute("messageArgs", errorMessage);
      logger.debug("redirecting to {}", PAGE_PATH);
      return PAGE_PATH;
    }

    DeviceSession deviceSession = getDeviceSession(deviceId);
    logger.debug("Got deviceSession.");

    // All three conditions must hold, and the null check comes first, so a missing session skips
    // this branch without calling into it.
    if (deviceSession != null &&
        deviceSession.getDeviceConfig().isInternalErrorHandlingEnabled() &&
        deviceSession.hasInternalError()) {
      logger.debug("The device is experiencing internal server errors. Displaying an error message on the device panel.");

      if (!Strings.isNullOrEmpty(deviceSession.getDeviceConfig().getInternalErrorHandlingMsg())) {
        // The regex matches a literal backslash followed by n, so a configured message "Try
        // later\nCall support" is shown on two lines.
        return displayMessagePage(deviceId, redirectAttributes, null, deviceSession.getDeviceConfig().getInternalErrorHandlingMsg()
            .replaceAll("\\\\n", "\n"), null);
      }

      // Used when no custom message is configured, giving the localized intermittent-error text
      // instead.
      return displayMessagePage(deviceId, redirectAttributes, null, Messages.getString(Constants.MESSAGES_CLASS, locale, "device-panel.intermittent-500-errors"), null);

    }

    if (this.extDeviceAPI.isDeviceEnabled(deviceId)) {
      if (StringUtils.isNotBlank(cardId)) {
        logger.debug("Card number exists, redirect to login.");
        // The card id goes into the redirect as the cardNo query parameter. The relative target
        // "login" resolves beside init under the same device path.
        redirectAttributes.addAttribute("cardNo", cardId);
        return "redirect:login";
      } else {
        logger.debug("Card number does not exist, determining new redirect path.");
        KMDeviceControllerUriFactory uriFactory = getUriFactory();
        if (deviceSession.isScanAppToHome()) {
          logger.debug("Scan to home, redirect to home.");
          // Clearing the flag means only the first init after a scan returns to home; the next
          // init goes to start.
          deviceSession.setScanAppToHome(false);

          return "redirect:" + uriFactory.getHomeControllerPath(deviceId);
        } else {
          logger.debug("Not scan to home, redirect to start.");
          // The session locale is reset before start, so a new session does not keep the previous
          // user's language.
          deviceSession.setDeviceSessionLocale(null);
        }
        return "redirect:" + uriFactory.getStartControllerPath(deviceId);
      }
    } else {
      logger.debug("Device not enabled, redirect to {}", PAGE_PATH);
      // A disabled device renders the init view with a device-disabled message instead of
      // redirecting.
      model.addAttribute("messageKey", "device-disabled");
      return PAGE_PATH;
    }
  }
}
