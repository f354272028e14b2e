/*
 * Shows the device's language selection page, with a back button that leads to the page the
 * request named.
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.model.LayoutData;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/konica/ioption/{deviceId}/languageSelection")
public class LanguageSelectionController extends AbstractController {

  public static final String PAGE_URI = "languageSelection";

  /**
   * Because of params = "backTarget", a GET without that parameter does not match this handler.
   * The target URL is converted to a redirect path before it is stored on the layout.
   */
  @RequestMapping(method = RequestMethod.GET, params = "backTarget")
  public String setup(@RequestParam("backTarget") final String backTarget,
      @ModelAttribute final LayoutData layoutData) {
    layoutData.setShowBackButton(true);
    layoutData.setBackTarget(convertRequestUrlToRedirectPath(backTarget));
    return "konica/languageSelection";
  }
}
