/*
 * Links a card number to a user's account. A GET carrying cardNo shows the entry form. The POST
 * passes the username, password and card number to the device session's associateCard. Both
 * outcomes end on a message page: a failure passes this page's URI as the destination, carrying
 * the card number and skipPrompt as parameters, while a success passes "start".
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.PreAuthResult;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.model.SelfAssociationForm;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/konica/ioption/{deviceId}/" + SelfAssociationController.PAGE_URI)
public class SelfAssociationController extends AbstractController {

  private static final Logger logger =
      LoggerFactory.getLogger(SelfAssociationController.class);

  public static final String PAGE_URI = "associateCard";

  public static final String PAGE_PATH = "konica/selfAssociation";

  private final MessageSource messageSource;

  @Autowired
  public SelfAssociationController(MessageSource messageSource) {
    this.messageSource = messageSource;
  }

  /**
   * Setup the self-association page, where the user can enter their credentials and associate the
   * card to their username.
   *
   * @param model the model
   * @param layoutData the layout data
   * @param cardNo the card number
   * @param skipPrompt whether to skip prompting the user for value
   * @return the association view
   */
  @RequestMapping(
      method = RequestMethod.GET,
      params = {"cardNo"})
  public String setup(
      Model model,
      @ModelAttribute("layoutData") final LayoutData layoutData,
      @RequestParam("cardNo") final String cardNo,
      @RequestParam(value = "skipPrompt", defaultValue = "false") final boolean skipPrompt) {
    model.addAttribute("cardNo", cardNo);
    model.addAttribute("skipPrompt", skipPrompt);
    // A fresh form backs the page, and the card number travels as its own attribute rather than
    // pre-filled in the form.
    model.addAttribute("form", new SelfAssociationForm());
    layoutData.setShowBackButton(true);
    layoutData.setShowFooter(true);
    return PAGE_PATH;
  }

  @RequestMapping(method = RequestMethod.POST)
  public String process(
      @PathVariable long deviceId,
      SelfAssociationForm form,
      Locale locale,
      RedirectAttributes redirectAttributes) {
    // Only the username and card number are logged, never the password.
    logger.debug("-- associate user={} with card={}", form.getUsername(), form.getCardNo());

    try {
      PreAuthResult result =
          getDeviceSession(deviceId)
              .associateCard(form.getUsername(), form.getPassword(), form.getCardNo());
      logger.debug("card association succeeded, result: {}", result);
    } catch (ServiceException e) {
      // These become query parameters that match the ones setup reads, so coming back to this page
      // restores the card number with skipPrompt set to true.
      redirectAttributes.addAttribute("skipPrompt", true);
      redirectAttributes.addAttribute("cardNo", form.getCardNo());

      // Uses the exception's own user message when it is non-empty, otherwise the localized
      // login-prompt-invalidAuth text.
      String message =
          e.getUserMessage().isEmpty()
              ? messageSource.getMessage("login-prompt-invalidAuth", null, locale)
              : e.getUserMessage();
      return displayMessagePage(deviceId, redirectAttributes, message, PAGE_URI);
    }
    // On success the result is only logged, and the message page is given "start" as its
    // destination instead of this page.
    return displayMessagePage(
        deviceId,
        redirectAttributes,
        messageSource.getMessage("card-association-success", null, locale),
        "start");
  }
}
