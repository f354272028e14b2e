/*
 * Renders the device login screens. loginUsername and loginIdNumber read the session's
 * authentication options and device config, then set model flags for the view: card swipe, PIN, ID
 * masking, guest label, login instruction, welcome text and prompt key. Both also set back-button
 * and footer layout. loginGet wraps a card number in LoginDetails and renders processLogin, which
 * posts to the process-login path. getWelcomeOverride builds the shared welcome text for both
 * login pages.
 */
package com.brarorex.device.web.konica.controller;

import com.google.common.base.Joiner;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.helper.KMExtDeviceHelper;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.model.LoginDetails;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Konica login pages (username, ID number and card login).
 */
@Controller
@RequestMapping("/konica/ioption/{deviceId}")
public class LoginController extends AbstractController {

  private static final Logger logger = LoggerFactory.getLogger(
      LoginController.class);

  /**
   * Model attribute names the views read. They are protected, so subclasses and classes in this
   * package can use the same keys.
   */
  protected static final String SWIPE_CARD_ATTR = "swipeCard";
  protected static final String WELCOME_MESSAGE_KEY_ATTR = "messageKey";
  protected static final String WELCOME_OVERRIDE_ATTR = "welcomeOverride";
  protected static final String FROM_SELECTION_ATTR = "fromSelection";
  protected static final String LOGGED_IN_USERNAME_ATTR = "loggedInUsername";
  protected static final String GUEST_ACCESS_ATTR = "guestAccess";
  protected static final String PIN_ATTR = "pin";
  protected static final String MASK_ID_ATTR = "maskId";
  protected static final String LOGIN_DETAILS_ATTR = "loginDetails";
  protected static final String REQUEST_PATH_ATTR = "requestPath";

  private final KMExtDeviceHelper extDeviceHelper;


  @Autowired
  public LoginController(KMExtDeviceHelper extDeviceHelper) {
    this.extDeviceHelper = extDeviceHelper;
  }

  /**
   * Username/password page. The prompt mentions card swipe when card login is allowed, and the
   * guest label appears only when auto login is allowed.
   */
  @RequestMapping(path = "/loginUsername", method = RequestMethod.GET)
  public String loginUsername(
      @PathVariable long deviceId,
      @RequestParam(value = FROM_SELECTION_ATTR, required = false) final String fromSelection,
      Model model,
      @ModelAttribute("layoutData") final LayoutData layoutData) throws ServiceException {

    logger.debug("loginUsername-e:");

    DeviceSession deviceSession = getServiceManager().getDeviceSession(deviceId);
    boolean allowCard = deviceSession.getAuthenticationOptions().isAllowLoginByCard();

    model.addAttribute(SWIPE_CARD_ATTR, allowCard);

    String welcomeOverride = getWelcomeOverride(deviceSession);

    // A welcome override is only shown when the request has no fromSelection parameter.
    if (welcomeOverride != null && fromSelection == null) {
      model.addAttribute(WELCOME_OVERRIDE_ATTR, welcomeOverride);
    }

    String welcomeMessageKey = allowCard ? "login-prompt-swipe-username-password"
        : "login-prompt-username-password";

    model.addAttribute(WELCOME_MESSAGE_KEY_ATTR,
        welcomeMessageKey);

    model.addAttribute(FROM_SELECTION_ATTR, fromSelection);

    model.addAttribute(LOGGED_IN_USERNAME_ATTR, deviceSession.getLoginContext().getUsername());

    if (deviceSession.getAuthenticationOptions().isAllowAutoLogin()) {
      model.addAttribute(GUEST_ACCESS_ATTR, deviceSession.getDeviceConfig().getGuestAccessLabel());
    }

    // Despite the variable name, this reads the login-instruction config value. It defaults to "",
    // so a blank value adds no model attribute.
    String licenseStatus = deviceSession
        .getDeviceConfigString("ext-device.konica-minolta.login-instruction", "");
    if (StringUtils.isNotBlank(licenseStatus)) {
      model.addAttribute("licenseStatus", licenseStatus);
    }

    AuthenticationOptions options = deviceSession.getAuthenticationOptions();

    // The back button is shown only when both username/password and ID login are allowed, so there
    // is another login page to go back to.
    if (options.isAllowLoginByUsernamePassword() && options.isAllowLoginById()) {
      layoutData.setShowBackButton(true);
    }

    layoutData.setShowFooter(true);

    return "konica/loginUsername";
  }

  @RequestMapping(path = "/loginIdNumber", method = RequestMethod.GET)
  public String loginIdNumber(
      @PathVariable long deviceId,
      @RequestParam(value = FROM_SELECTION_ATTR, required = false) final String fromSelection,
      Model model,
      @ModelAttribute("layoutData") LayoutData layoutData) throws ServiceException {

    logger.debug("loginIdNumber-e:");

    DeviceSession deviceSession = getServiceManager().getDeviceSession(deviceId);

    // ID-number page. The PIN, ID-masking and card options drive both the prompt key and the model
    // flags the view uses.
    boolean allowCard = deviceSession.getAuthenticationOptions().isAllowLoginByCard();
    boolean pin = deviceSession.getAuthenticationOptions().isPinRequiredForId();
    boolean maskId = deviceSession.getAuthenticationOptions()
        .isMaskIdNumber();

    String welcomeOverride = getWelcomeOverride(deviceSession);

    if (welcomeOverride != null && fromSelection == null) {
      model.addAttribute(WELCOME_OVERRIDE_ATTR, welcomeOverride);
    }

    // Picks the prompt key: PIN and card gives "login-prompt-swipe-id-pin", PIN only gives
    // "login-prompt-id-pin", card only gives "login-prompt-swipe-id", and neither gives
    // "login-prompt-id".
    String welcomeMessageKey =
        pin ? allowCard ? "login-prompt-swipe-id-pin" : "login-prompt-id-pin"
            : allowCard ? "login-prompt-swipe-id" : "login-prompt-id";

    model.addAttribute(WELCOME_MESSAGE_KEY_ATTR,
        welcomeMessageKey);

    model.addAttribute(FROM_SELECTION_ATTR, fromSelection);

    model.addAttribute(PIN_ATTR, pin);
    model.addAttribute(MASK_ID_ATTR, maskId);

    model.addAttribute(SWIPE_CARD_ATTR, allowCard);

    // autoSubmit comes from the helper's device config, not from the session's device config used
    // elsewhere.
    model.addAttribute("autoSubmit", extDeviceHelper.getDevice(deviceId).
        getConfig().isAutoSubmitAtLogin());

    if (deviceSession.getAuthenticationOptions().isAllowAutoLogin()) {
      model.addAttribute(GUEST_ACCESS_ATTR, deviceSession.getDeviceConfig().getGuestAccessLabel());
    }

    logger.warn("Received {}: {}", "deviceSession.getDeviceConfig()",
        deviceSession.getDeviceConfig());
    logger.warn("Received {}: {}", "deviceSession.getDeviceConfig().getLoginInstructions()",
        deviceSession.getDeviceConfig().getLoginInstructions());

    String licenseStatus = deviceSession
        .getDeviceConfigString("ext-device.konica-minolta.login-instruction", "");
    if (StringUtils.isNotBlank(licenseStatus)) {
      model.addAttribute("licenseStatus", licenseStatus);
    }

    AuthenticationOptions options = deviceSession.getAuthenticationOptions();

    if (options.isAllowLoginByUsernamePassword() && options.isAllowLoginById()) {
      layoutData.setShowBackButton(true);
    }

    layoutData.setShowFooter(true);

    return "konica/loginIdNumber";
  }

  /**
   * Card login entry point. logLogin defaults to "true", and any value other than exactly "true"
   * (for example "TRUE") sets logging off.
   */
  @RequestMapping(path = "/login", method = RequestMethod.GET)
  public String loginGet(
      @PathVariable final long deviceId,
      @RequestParam("cardNo") final String cardNo,
      @RequestParam(value = "logLogin", defaultValue = "true") final String logLogin,
      Model model) {
    LoginDetails loginDetails = new LoginDetails();
    loginDetails.setCardNo(cardNo);
    loginDetails.setLogLogin("true".equals(logLogin));

    model.addAttribute(LOGIN_DETAILS_ATTR, loginDetails);

    model.addAttribute(REQUEST_PATH_ATTR, getUriFactory().getProcessLoginControllerPath(deviceId));
    return "konica/processLogin";
  }

  /**
   * Formats the welcome override messages with a line break
   *
   * @param deviceSession - used to get the welcome override config values
   * @return - can return null
   */
  @Nullable
  private static String getWelcomeOverride(final DeviceSession deviceSession) {
    String welcomeOverride = deviceSession.getDeviceConfig().getWelcomeOverride1();

    // The second line is appended only when the first is not blank. For example, "Hi" with a null
    // second value gives "Hi<br>". A blank first value returns null whatever the second holds.
    if (StringUtils.isNotBlank(welcomeOverride)) {
      return Joiner.on("<br>")
          .join(welcomeOverride,
              StringUtils.trimToEmpty(deviceSession.getDeviceConfig().getWelcomeOverride2()));
    }

    return null;
  }
}
