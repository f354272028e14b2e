/*
 * Serves a device's new-PIN page. GET renders the konica/newPin view and carries cardNo and
 * idNumber through the model. POST checks that the two entered PINs match and, if so, sets the PIN
 * on the device session. Every POST outcome ends in displayMessagePage with a message; mismatch
 * and failure also pass cardNo and idNumber as redirect attributes.
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.PreAuthResult;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.ioption.Message;
import com.brarorex.device.web.konica.model.LayoutData;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/konica/ioption/{deviceId}/" + NewPinController.PAGE_URI)
public class NewPinController extends AbstractController {
  private static final Logger logger = LoggerFactory.getLogger(NewPinController.class);

  /**
   * Used both in the class-level request mapping and as the last argument to displayMessagePage
   * when the POST fails, while success passes "start" instead.
   */
  public static final String PAGE_URI = "newpin";
  public static final String PAGE_PATH = "konica/newPin";

  @RequestMapping(method = {RequestMethod.GET})
  public String setup(
      Locale locale,
      Model model,
      @ModelAttribute("layoutData") final LayoutData layoutData,
      @RequestParam(value = "cardNo", required = false) final String cardNo,
      @RequestParam(value = "idNumber", required = false) final String idNumber) {
    // Both parameters are optional and may be null; they are exposed to the view, and the POST
    // reads them back under the same names.
    model.addAttribute("cardNo", cardNo);
    model.addAttribute("idNumber", idNumber);
    layoutData.setShowBackButton(true);
    layoutData.setShowFooter(true);
    return PAGE_PATH;
  }

  @RequestMapping(method = {RequestMethod.POST})
  public String process(
      Locale locale,
      RedirectAttributes redirectAttributes,
      @PathVariable long deviceId,
      @RequestParam(value = "pin1", required = false, defaultValue = "") final String pin1,
      @RequestParam(value = "pin2", required = false, defaultValue = "") final String pin2,
      @RequestParam(value = "cardNo", required = false) final String cardNo,
      @RequestParam(value = "idNumber", required = false) final String idNumber) {
    // Locale.toString gives a form such as "en_US", which is what Message.getString receives as
    // its locale key.
    String userLocale = locale.toString();
    // Absent PINs default to "" rather than null, so equals never sees null; two empty fields
    // count as a match and go on to setPin with "".
    if (!pin1.equals(pin2)) {
      logger.debug("new pin mismatch");
      redirectAttributes.addAttribute("cardNo", cardNo);
      redirectAttributes.addAttribute("idNumber", idNumber);
      return displayMessagePage(
          deviceId,
          redirectAttributes,
          Message.getString("new-pin-mismatch", userLocale),
          NewPinController.PAGE_URI);
    }

    try {
      // The returned result is only logged; ServiceException is the one failure path handled here.
      PreAuthResult result = getDeviceSession(deviceId).setPin(pin1);
      logger.debug("-- setPin: {}", result);
    } catch (ServiceException e) {
      redirectAttributes.addAttribute("cardNo", cardNo);
      redirectAttributes.addAttribute("idNumber", idNumber);
      // The exception's user message is shown as is, not looked up through Message.
      return displayMessagePage(deviceId, redirectAttributes, e.getUserMessage(), NewPinController.PAGE_URI);
    }

    return displayMessagePage(
        deviceId,
        redirectAttributes,
        Message.getString("new-pin-success", userLocale),
        "start");
  }
}
