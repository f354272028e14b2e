/*
 * Renders a generic message page for a device. It takes the message text and optional target,
 * title key, fromSelection and method parameters from the request and passes them to the
 * "konica/message" view. The message is HTML-escaped and line breaks become <br /> tags. The
 * logout button depends on a device config flag.
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.model.SelfAssociationForm;

import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/konica/ioption/{deviceId}/message")
public class MessageController extends AbstractController {

  public static final String PAGE_NAME = "message";

  public static final String PAGE_PATH = "konica/" + PAGE_NAME;

  public MessageController() {
  }

  @SuppressWarnings("SpringMVCViewInspection")
  @RequestMapping(method = RequestMethod.GET, params = "message")
  public String setup(
      final Model model,
      final HttpServletRequest  request,
    @RequestParam("message") final String message,
          @RequestParam(value = "target", required = false) @Nullable final String target,
          @RequestParam(value = "titleKey", required = false) @Nullable final String titleKey,
          @RequestParam(value = "fromSelection", required = false) @Nullable final String fromSelection,
      @RequestParam(defaultValue = "get") final String method,
      @PathVariable final long deviceId,
      @ModelAttribute final LayoutData layoutData)
      throws ServiceException {
    // The view receives an empty SelfAssociationForm for its form binding.
    model.addAttribute("form", new SelfAssociationForm());

    model.addAttribute("titleKey", titleKey);
    // Unescaping first avoids double escaping: "&amp;" becomes "&" and then "&amp;" again.
    // Newlines are swapped after escaping so the <br /> tags survive.
    String escapedmessage = StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(message)).replace("\n", "<br />");
    model.addAttribute("message", escapedmessage);
    model.addAttribute("target",target);
    model.addAttribute("fromSelection", fromSelection);
    model.addAttribute("method", method);

    // The logout button is shown only when the screen-logout flag is set; the default is false.
    if (getDeviceSession(deviceId).getDeviceConfigBoolean("ext-device.konica-minolta.enable.screen-logout-button", false)) {
      layoutData.setShowLogoutButton(true);
    }
    // The full request parameter map is given to the view, so every incoming parameter is
    // available there.
    model.addAttribute("parameters", request.getParameterMap());

    return PAGE_PATH;
  }
}
