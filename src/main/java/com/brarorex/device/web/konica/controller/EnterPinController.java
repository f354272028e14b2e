/*
 * Renders the PIN entry page for a device on GET. It echoes the optional cardNo and idNumber
 * parameters into the model, adds the device's auto-submit-at-login setting, and turns on the back
 * button and footer in the shared LayoutData before returning the "konica/enterPin" view.
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.helper.KMExtDeviceHelper;
import com.brarorex.device.web.konica.model.LayoutData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/konica/ioption/{deviceId}/pin")
public class EnterPinController extends AbstractController {

  public static final String PAGE_URI  = "pin";

  public static final String PAGE_NAME = "enterPin";

  public static final String PAGE_PATH = "konica/enterPin";

  private final KMExtDeviceHelper extDeviceHelper;

  @Autowired
  public EnterPinController(KMExtDeviceHelper extDeviceHelper) {
    this.extDeviceHelper = extDeviceHelper;
  }

  /**
   * Both cardNo and idNumber are optional, so an absent one is added to the model as null.
   */
  @RequestMapping(method = RequestMethod.GET)
  public String setup(
      @PathVariable final long deviceId,
      final Model model,
      @ModelAttribute(value = "layoutData") final LayoutData layoutData,
      @RequestParam(value = "cardNo", required = false) final String cardNo,
      @RequestParam(value = "idNumber", required = false) final String idNumber) {

    model.addAttribute("cardNo", cardNo);
    model.addAttribute("idNumber", idNumber);
    // Reads the auto-submit flag from the device configuration on every request, so a change to
    // the setting applies to the next page load.
    model.addAttribute("autoSubmit", extDeviceHelper.getDevice(deviceId).getConfig().isAutoSubmitAtLogin());

    layoutData.setShowBackButton(true);
    layoutData.setShowFooter(true);

    return "konica/enterPin";
  }

}
