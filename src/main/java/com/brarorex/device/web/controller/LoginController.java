/*
 * Serves a device's login screen and handles every login form posted back to it, as an abstract
 * Spring MVC controller that device-specific subclasses extend. The GET handler and every failure
 * path render through showLoginScreenInternal, which fills the model from the device's
 * authentication options and lets processAuthOptions and loginPage pick the template. The POST
 * handlers are told apart only by which request parameters are present. Each authenticates through
 * extDeviceAPI and then hands the response to handleLogin. On success, handleLogin fills the
 * shared userSession in webLogin, runs the deviceLogin hook and redirects; a LoginException
 * instead invalidates the HTTP session and re-renders the screen with an error. Flags that a
 * handler puts in the model before rendering, such as the pre-card and self-association markers,
 * steer which page processAuthOptions chooses.
 */
package com.brarorex.device.web.controller;

import biz.papercut.pcng.util.tuple.Pair;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AccountSelectionOptions;
import com.brarorex.server.lang.ext.device.AuthResponse;
import com.brarorex.server.lang.ext.device.AuthStatus;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.BasicUserDetails;
import com.brarorex.server.lang.ext.device.CardIDAuthResponse;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.SetPINResponse;
import com.brarorex.server.lang.ext.device.SharedAccount;
import com.brarorex.server.lang.ext.device.UserPasswordAuthResponse;
import com.brarorex.server.lang.grows.GrowsIconInfoResponse;
import com.brarorex.server.lang.service.TransactionHelper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Subclasses must implement isDeviceBusy. The protected hooks default to no redirect, no custom
 * HTML attributes, no card scripts, no print-release shortcut and no device functions at login.
 */
public abstract class LoginController extends DeviceController {

  /**
   * The GET handler and all POST handlers share this URI. Spring tells the POST handlers apart
   * only by their params conditions.
   */
  public static final String              LOGIN_MAPPING_URI  = "/{deviceId}/login";
  public static final String              PAGE_PATH          = LOGIN_MAPPING_URI.replace("{deviceId}", "*");
  private static final Logger             logger             = LoggerFactory.getLogger(LoginController.class);
  /**
   * These are the model keys the login templates read. PRE_CARD_LOGIN_ATTR and
   * CARD_SELF_ASSOC_ATTR are also read back by processAuthOptions, so a handler must set them
   * before the page is chosen.
   */
  private static final String             PRE_CARD_LOGIN_ATTR            = "preCardLogin";
  private static final String             CARD_NUMBER_ATTR               = "cardNumber";
  private static final String             MULTIPLE_FORMS_ATTR            = "multipleForms";
  private static final String             CARD_PIN_REQUIRED_ATTR         = "cardPinRequired";
  private static final String             VIRTUAL_NUMBER_PAD_ATTR        = "virtualNumberPad";
  private static final String             ID_PIN_REQUIRED_ATTR           = "idPinRequired";
  private static final String             IS_ALLOW_CREATE_NEW_ID_PIN_ATTR = "isAllowCreateNewIdPin";
  private static final String             CARD_SELF_ASSOC_ATTR           = "cardSelfAssoc";
  private static final String             ID_NUMBER_LABEL_OVERRIDE       = "idNumberLabelOverride";
  private static final String             ID_NUMBER_PROMPT_OVERRIDE      = "idNumberPromptOverride";
  private static final String             ID_NUMBER_ATTR                 = "idNumber";
  private static final String             ID_CUSTOM_ATTRIBUTE_ATTR       = "idCustomAttribute";
  private static final String             ID_CUSTOM_VALUE_ATTR           = "idCustomValue";
  private static final String             PIN_CUSTOM_ATTRIBUTE_ATTR      = "pinCustomAttribute";
  private static final String             PIN_CUSTOM_VALUE_ATTR          = "pinCustomValue";
  /**
   * This key is protected so subclasses can read or override the input type chosen for the ID
   * field.
   */
  protected static final String           ID_FIELD_TYPE_ATTR             = "idFieldType";
  private static final String             CUSTOM_AUTH_MESSAGE            = "customAuthMsg";
  private static final String             GUEST_ACCESS_ATTR              = "guestAccess";
  private static final String             LAYOUT_ATTR                    = "loginLayout";
  private static final String             CARD_LOGIN_SCRIPT_SOURCES_ATTR = "cardLoginScriptSources";
  private static final String             AUTO_FOCUS_ID_FIELD_ATTR       = "autoFocusIdField";
  private static final String             IS_AUTO_LOGIN_ATTR             = "isAutoLogin";
  private static final String             HOME_BUTTON_ON_AUTH_SCREEN     = "homeButtonOnAuthScreen";
  private static final String             BACK_BUTTON_ON_AUTH_SCREEN     = "backButtonOnAuthScreen";
  private static final String             SHOW_BACK_BUTTON_ON_AUTH_SCREEN= "showBackButtonOnAuthScreen";
  private static final String             LANGUAGE_SELECTION_ATTR        = "languageSelection";
  private static final String             BACK_TARGET_URL                = "backTargetUrl";
  private static final String             GROWS_ICON_IS_VISIBLE_ATTR     = "growsIconIsVisible";
  private static final String             GROWS_ICON_IMAGE_URL_ATTR      = "growsIconImageURL";
  private static final String             GROWS_ICON_TEXT_ATTR           = "growsText";
  private static final String             LOGIN_ID_PAGE_ATTR             = "loginIdPage";
  /**
   * This pair is written when no custom HTML attribute is supplied. It ensures the templates
   * always find both the name key ("none") and the value key (empty).
   */
  private static final Pair<String, String> NO_HTML_ATTRIBUTE = Pair.from("none", "");

  /**
   * The template receives the lowercased toString value ("text", "number" or "password"), which
   * matches HTML input type names.
   */
  enum IdFieldType {
    TEXT, NUMBER, PASSWORD;

    @Override
    public String toString() {
      return super.toString().toLowerCase();
    }
  }

  /**
   * In this class this field is only used by loginToPrintRelease, to check whether the user has
   * held print jobs.
   */
  protected ExtDeviceReleaseAPI extDeviceReleaseAPI;

  /**
   * The request is used for the current URL, which becomes the back target, and to change the
   * session id when a login succeeds.
   */
  protected final HttpServletRequest servletRequest;
  protected final TransactionHelper  transactionHelper;

  protected LoginController(final ExtDeviceAPI extDeviceAPI,
                            final ExtDeviceReleaseAPI extDeviceReleaseAPI,
                            final DeviceResources resources,
                            final DeviceStyle style,
                            final MessageSource messageSource,
                            final UserSession userSession,
                            final EventBus eventBus,
                            final ResourceConfig resourceConfig,
                            final HttpServletRequest servletRequest,
                            final TransactionHelper transactionHelper) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    this.extDeviceReleaseAPI = extDeviceReleaseAPI;
    this.servletRequest = servletRequest;
    this.transactionHelper = transactionHelper;
  }

  /**
   * Model attribute to enable override the default login layout
   * @return The login layout.
   */
  @ModelAttribute(LAYOUT_ATTR)
  public String getLoginLayout() {
    return getLoginLayoutTemplate();
  }

  /**
   * @return The login flag that enable/disables the home button in the login screen.
   */
  @ModelAttribute(HOME_BUTTON_ON_AUTH_SCREEN)
  public boolean isShowHomeButtonOnAuthScreen() {
    return style.isShowHomeButtonOnAuthScreen();
  }

  /**
   * @return The login flag that enable/disables the back button in the login screen.
   */
  @ModelAttribute(BACK_BUTTON_ON_AUTH_SCREEN)
  public boolean isShowBackButtonOnAuthScreen() {
    return style.isShowBackButtonOnAuthScreen();
  }

  /**
   * If the beforeShowLoginScreen hook returns a view, it wins immediately. Otherwise this handler
   * stores the locale, flags a pre-read card and turns the error code into a message key:
   * error=locked is looked up as device.web.login.error.locked.
   */
  @GetMapping(path = LOGIN_MAPPING_URI)
  @Transactional
  public String showLoginScreen(final Locale locale,
                                final Model model,
                                @PathVariable("deviceId") @DeviceId final long deviceId,
                                @RequestParam(name = "cardnumber", required = false) final String cardNumber,
                                @RequestParam(name = "error", required = false) final String errorCode,
                                final RedirectAttributes redirectAttributes) {
    final Optional<String> redirect = beforeShowLoginScreen(deviceId, cardNumber, redirectAttributes);
    if (redirect.isPresent()) {
      return redirect.get();
    }

    // The locale is stored on the device first, so that later lookups by device locale, such as
    // the grows icon text, use it.
    extDeviceAPI.setUserLocale(deviceId, locale);

    // A non-blank card number means the card was read before the page was shown.
    // processAuthOptions then selects the card-submit page.
    final boolean preCardLogin = StringUtils.isNotBlank(cardNumber);
    model.addAttribute(PRE_CARD_LOGIN_ATTR, preCardLogin);
    model.addAttribute(CARD_NUMBER_ATTR, cardNumber);

    if (StringUtils.isNotBlank(errorCode)) {
      model.addAttribute("errorMessage", getMessage("device.web.login.error." + errorCode, locale));
    }

    return showLoginScreenInternal(model, deviceId, locale);
  }

  /**
   * Returning a view name here short-circuits the GET before the locale is stored or any model
   * attribute is added.
   */
  protected Optional<String> beforeShowLoginScreen(final long deviceId,
                                                   final String cardNumber,
                                                   final RedirectAttributes redirectAttributes) {
    return Optional.empty();
  }

  /**
   * A present pair becomes the name and value of an extra HTML attribute on the ID field. When it
   * is empty, addCustomIdAttributes writes NO_HTML_ATTRIBUTE instead.
   */
  protected Optional<Pair<String, String>> getIdFieldCustomHtmlAttribute(final long deviceId) {
    return Optional.empty();
  }

  /**
   * This works like the ID variant, but for the PIN field. It is consulted by every path that
   * renders a PIN entry.
   */
  protected Optional<Pair<String, String>> getPinFieldCustomHtmlAttribute(final long deviceId) {
    return Optional.empty();
  }

  /**
   * This method builds every option-dependent attribute in one transaction and returns the
   * template chosen by processAuthOptions. Every blank-input and failure path calls it, so a
   * re-rendered page reflects current configuration plus whatever flags the caller already put in
   * the model.
   */
  protected String showLoginScreenInternal(final Model model, final long deviceId, final Locale locale) {
    return transactionHelper.runInTransaction(() -> {
        final AuthenticationOptions auth = extDeviceAPI.getAuthenticationOptions(deviceId);
        // The back target is the full URL of the current request, so the back button returns to
        // this login page.
        model.addAttribute(BACK_TARGET_URL, servletRequest.getRequestURL().toString());
        model.addAttribute(IS_AUTO_LOGIN_ATTR, auth.isEnableGuestAutoLogin());

        // The ID-related attributes, including the custom PIN attributes, are added only when
        // login by ID is allowed.
        if (auth.isAllowLoginById()) {
          // trimToNull turns a blank configured label into null, so the template can fall back to
          // its default text.
          model.addAttribute(ID_NUMBER_LABEL_OVERRIDE,
              StringUtils.trimToNull(extDeviceAPI.getDeviceConfig(deviceId, "system.id-number.label")));
          model.addAttribute(ID_NUMBER_PROMPT_OVERRIDE,
              StringUtils.trimToNull(extDeviceAPI.getDeviceConfig(deviceId, "system.id-number.in-prompt")));

          // A masked ID always wins over the numeric style. For example, masked plus numeric gives
          // the PASSWORD type, while unmasked plus numeric gives NUMBER.
          final boolean isMaskIdField = getMaskIdField(deviceId, auth);
          model.addAttribute(AUTO_FOCUS_ID_FIELD_ATTR, style.isAutoFocusLoginIdField(deviceId, isMaskIdField));
          model.addAttribute(ID_FIELD_TYPE_ATTR,
              isMaskIdField ? IdFieldType.PASSWORD : getLoginIdFieldType(deviceId));

          addCustomIdAttributes(deviceId, model);
          addCustomPinAttributes(deviceId, model);
        }

        // The guest button label comes from the subclass override if one is present, and otherwise
        // from the localized "device.web.login.guest" message.
        if (auth.isEnableGuestAccess()) {
          model.addAttribute(GUEST_ACCESS_ATTR,
              getGuestAccessButtonLabelOverride(locale, deviceId).orElse(getMessage("device.web.login.guest", locale)));
        }

        final Optional<String> loginInstruction = style.getLoginInstruction(deviceId);
        // The literal "DEFAULT" means no custom instruction, so only other values reach the
        // template.
        if (loginInstruction.isPresent() && !loginInstruction.get().equals("DEFAULT")) {
          model.addAttribute(CUSTOM_AUTH_MESSAGE, loginInstruction.get());
        }

          if (extDeviceAPI.isLanguageSelectionEnabled(deviceId)) {
              model.addAttribute(LANGUAGE_SELECTION_ATTR, true);
          }

          // The icon info is looked up with the locale stored for the device, not the request's
          // locale argument.
          final GrowsIconInfoResponse growsIconInfo = extDeviceAPI.getLocalizedGrowsIconInfoForLogin(extDeviceAPI.getUserLocale(deviceId));
          // Null or invalid info hides the icon. The text and image URL are only added when the
          // icon is visible.
          final boolean growsIconIsVisible = growsIconInfo != null && growsIconInfo.isValid();
          model.addAttribute(GROWS_ICON_IS_VISIBLE_ATTR, growsIconIsVisible);
          if (growsIconIsVisible) {
              model.addAttribute(GROWS_ICON_TEXT_ATTR, growsIconInfo.getDisplayText());
              model.addAttribute(GROWS_ICON_IMAGE_URL_ATTR, GrowsIconResourceController.getGrowsIconImageSrcUrl(deviceId));
          }

        // This call must come after the model is filled, because processAuthOptions reads flags
        // such as preCardLogin back from the model.
        final DeviceTemplatePage template = processAuthOptions(deviceId, model, auth);
        return template.page;
      }
    );
  }

  /**
   * Device types that support ID masking take the flag from the authentication options. All others
   * read the device config key "system.id-number.mask".
   */
  private boolean getMaskIdField(final long deviceId, final AuthenticationOptions auth) {
    final ExtDeviceType deviceType = extDeviceAPI.getRegisteredDeviceType(deviceId);
    return deviceType.isSupportsMaskIdNumber() ? auth.isMaskIdNumber()
        : getDeviceConfigBoolean(deviceId, "system.id-number.mask");
  }

  private IdFieldType getLoginIdFieldType(final long deviceId) {
    return style.isLoginIdFieldNumeric(deviceId) ? IdFieldType.NUMBER : IdFieldType.TEXT;
  }

  /**
   * This method always writes both keys, so the template can render the attribute without null
   * checks.
   */
  private static void setHtmlAttribute(final Model model,
                                       final String nameAttr,
                                       final String valueAttr,
                                       final Pair<String,String> htmlAttribute) {
    model.addAttribute(nameAttr, htmlAttribute.get0());
    model.addAttribute(valueAttr, htmlAttribute.get1());
  }

  /**
   * This method writes the PIN flags and resets multipleForms to false, then picks the page by
   * priority: pre-read card, self-association, anonymous auto login, then the combination of
   * enabled methods. For example, preCardLogin plus auto login yields LOGIN_CARD_SUBMIT. A missing
   * attribute counts as false because of Boolean.TRUE.equals.
   */
  DeviceTemplatePage processAuthOptions(final long deviceId, final Model model, final AuthenticationOptions auth) {
    final boolean        autoLoginEnabled = auth.isEnableAutoLogin();
    final boolean        preCardLogin    = Boolean.TRUE.equals(model.asMap().get(PRE_CARD_LOGIN_ATTR));
    final boolean        cardSelfAssoc   = Boolean.TRUE.equals(model.asMap().get(CARD_SELF_ASSOC_ATTR));
    final boolean        cardLoginEnabled = auth.isAllowLoginByCard();
    final boolean        cardPinRequired = auth.isPinRequiredForCard();
    final boolean        idLoginEnabled  = auth.isAllowLoginById();
    final boolean        idPinRequired   = auth.isPinRequiredForId();
    // This flag comes from server-wide configuration, not from the device's own configuration.
    final boolean        isAllowCreateNewIdPin = getServerConfigBoolean("ext-device.allow-new-pin-for-id-num");
    final boolean        usernameLoginEnabled    = auth.isAllowLoginByUsernamePassword();

    model.addAttribute(CARD_PIN_REQUIRED_ATTR, cardPinRequired);
    model.addAttribute(ID_PIN_REQUIRED_ATTR, idPinRequired);
    model.addAttribute(IS_ALLOW_CREATE_NEW_ID_PIN_ATTR, isAllowCreateNewIdPin);
    // The flag starts false here and is only set to true by loginPage, for the two combined-form
    // layouts.
    model.addAttribute(MULTIPLE_FORMS_ATTR, false);

    DeviceTemplatePage page;
    if (preCardLogin) {
      page = DeviceTemplatePage.LOGIN_CARD_SUBMIT;
      showBackButton(model);
    } else if (cardSelfAssoc) {
      page = DeviceTemplatePage.LOGIN_CARD_SELF_ASSOCIATION;
      showBackButton(model);
    } else if (autoLoginEnabled) {
      page = DeviceTemplatePage.LOGIN_ANONYMOUS;
    } else {
      page = loginPage(deviceId, model, cardLoginEnabled, idLoginEnabled, usernameLoginEnabled);
    }
    return page;
  }

  /**
   * Card scripts are added whenever card login is enabled, even for the card-only page. The
   * three-method case is checked first; only card+ID+username and username+ID set multipleForms.
   * For example, card+ID gives LOGIN_CARD_ID with multipleForms false.
   */
  protected DeviceTemplatePage loginPage(final long deviceId,
                                         final Model model,
                                         final boolean cardLoginEnabled,
                                         final boolean idLoginEnabled,
                                         final boolean usernameLoginEnabled) {
    DeviceTemplatePage page;
    if (cardLoginEnabled) {
      model.addAttribute(CARD_LOGIN_SCRIPT_SOURCES_ATTR, getCardLoginJavaScriptSources());
    }
    if (cardLoginEnabled && usernameLoginEnabled && idLoginEnabled) {
      model.addAttribute(MULTIPLE_FORMS_ATTR, true);
      page = DeviceTemplatePage.LOGIN_CARD_ID_USERNAME;
    } else if (cardLoginEnabled && usernameLoginEnabled) {
      page = DeviceTemplatePage.LOGIN_CARD_USERNAME;
    } else if (cardLoginEnabled && idLoginEnabled) {
      page = DeviceTemplatePage.LOGIN_CARD_ID;
    } else if (usernameLoginEnabled && idLoginEnabled) {
      model.addAttribute(MULTIPLE_FORMS_ATTR, true);
      page = DeviceTemplatePage.LOGIN_USERNAME_ID;
    } else {
      // By this point at most one of the three methods is enabled.
      page = simpleLoginPage(cardLoginEnabled, idLoginEnabled, usernameLoginEnabled);
    }
    return page;
  }

  /**
   * The precedence here is card, then username, then ID. With none enabled, the
   * IllegalStateException propagates out of whichever handler is rendering the page.
   */
  private DeviceTemplatePage simpleLoginPage(final boolean cardLoginEnabled, final boolean idLoginEnabled, final boolean usernameLoginEnabled) {
    DeviceTemplatePage page;
    if (cardLoginEnabled) {
      page = DeviceTemplatePage.LOGIN_CARD;
    } else if (usernameLoginEnabled) {
      page = DeviceTemplatePage.LOGIN_USERNAME;
    } else if (idLoginEnabled) {
      page = DeviceTemplatePage.LOGIN_ID;
    } else {
      throw new IllegalStateException("No login method available.");
    }
    return page;
  }

  /**
   * Subclasses return script URLs that the card login page loads. By default none are loaded.
   */
  protected List<String> getCardLoginJavaScriptSources() {
    return Collections.emptyList();
  }

  /**
   * This handler is selected only when no form field is posted. In one transaction it copies the
   * guest-access option into the session, then authenticates anonymously; no card number is passed
   * on.
   */
  @PostMapping(path = LOGIN_MAPPING_URI, params = {"!username", "!password", "!id", "!cardnumber", "!pin", "!new-pin", "!confirmed-new-pin"})
  public String autoLogin(final Locale locale, final Model model,
                          @PathVariable("deviceId") @DeviceId final long deviceId,
                          final RedirectAttributes redirectAttrs,
                          final HttpSession httpSession) {
    final AuthResponse authResponse = transactionHelper.runInTransaction(() -> {
      final AuthenticationOptions authOptions = extDeviceAPI.getAuthenticationOptions(deviceId);
      userSession.setGuestLogin(authOptions.isEnableGuestAccess());
      return extDeviceAPI.authenticateAsAutoLogin(deviceId);
    });
    return handleLogin(deviceId, null, authResponse, redirectAttrs, locale, model, httpSession);
  }

  /**
   * A blank username re-renders the page without calling the API. Any exception from
   * authentication or from handleLogin is logged and mapped to a message under the
   * "device.web.login.error." prefix.
   */
  @PostMapping(path = LOGIN_MAPPING_URI, params = {"username", "password", "!id", "!cardnumber", "!pin", "!new-pin", "!confirmed-new-pin"})
  public String loginWithUsername(final Locale locale,
                                  final Model model,
                                  @RequestParam("username") final String username,
                                  @RequestParam("password") final String password,
                                  @PathVariable("deviceId") @DeviceId final long deviceId,
                                  final RedirectAttributes redirectAttrs,
                                  final HttpSession httpSession) {
    if (StringUtils.isBlank(username)) {
      model.addAttribute("errorMessage", getMessage("device.web.login.blank.username", locale));
      return showLoginScreenInternal(model, deviceId, locale);
    }

    try {
      final AuthResponse authResponse = extDeviceAPI.authenticateUserWithPassword(deviceId, username, password);
      return handleLogin(deviceId, null, authResponse, redirectAttrs, locale, model, httpSession);
    }  catch (final Exception e) {
      logger.error("Login failed for user: {}", username, e);
      final String errorMessage = getMessageForException("device.web.login.error.", e, locale);
      return showFailedLoginScreen(deviceId, model, errorMessage, locale);
    }
  }

  /**
   * A PIN is optional here because "pin" is not excluded. Posts that carry new-pin fields go to
   * assignPinToId instead.
   */
  @PostMapping(path = LOGIN_MAPPING_URI, params = {"!username", "!password", "id", "!cardnumber", "!new-pin", "!confirmed-new-pin"})
  public String loginWithId(final Locale locale,
                            final Model model,
                            @RequestParam("id") final String id,
                            @RequestParam(required = false) final String pin,
                            @PathVariable("deviceId") @DeviceId final long deviceId,
                            final RedirectAttributes redirectAttrs,
                            final HttpSession httpSession) {
    // For a blank ID, the error message is filled with the device's configured ID label if it is
    // non-blank, and otherwise with the default "start-prompt-idNumber" text.
    if (StringUtils.isBlank(id)) {
      return transactionHelper.runInTransaction(() -> {
        final String idNumberPrompt = Optional.of(extDeviceAPI.getDeviceConfig(deviceId, "system.id-number.label"))
            .filter(StringUtils::isNotBlank)
            .orElse(getMessage("start-prompt-idNumber", locale));
        model.addAttribute("errorMessage", getMessage("device.web.login.blank.id", locale, idNumberPrompt));
        return showLoginScreenInternal(model, deviceId, locale);
      });
    }
    // The ID is kept in the model so the page rendered next still has it.
    model.addAttribute(ID_NUMBER_ATTR, id);

    final AuthResponse authResponse = extDeviceAPI.authenticateUserWithID(deviceId, id, pin);
    return handleLogin(deviceId, null, authResponse, redirectAttrs, locale, model, httpSession);
  }

  /**
   * A card post with an optional PIN. The beforeLoginWithCard hook runs first and may redirect
   * before anything is validated.
   */
  @PostMapping(path = LOGIN_MAPPING_URI, params = {"!username", "!password", "!id", "cardnumber", "!new-pin", "!confirmed-new-pin"})
  public String loginWithCardNumber(final Locale locale,
                                    final Model model,
                                    @RequestParam("cardnumber") final String cardNumber,
                                    @RequestParam(name = "pin", required = false) @Nullable final String pin,
                                    @PathVariable("deviceId") @DeviceId final long deviceId,
                                    final RedirectAttributes redirectAttrs,
                                    final HttpSession httpSession) {
    final Optional<String> redirect = beforeLoginWithCard(deviceId, cardNumber, pin, redirectAttrs);
    if (redirect.isPresent()) {
      return redirect.get();
    }

    // The card number is stored before the blank check, so the re-rendered page keeps whatever was
    // posted.
    model.addAttribute(CARD_NUMBER_ATTR, cardNumber);
    if (StringUtils.isBlank(cardNumber)) {
      model.addAttribute("errorMessage", getMessage("device.web.login.blank.cardnumber", locale));
      return showLoginScreenInternal(model, deviceId, locale);
    }

    return loginWithCardNumberInternal(deviceId, cardNumber, pin, model, locale, redirectAttrs, httpSession);
  }

  /**
   * Returning a view name here aborts the card login before any validation or authentication takes
   * place.
   */
  protected Optional<String> beforeLoginWithCard(final long deviceId,
                                                 final String cardNumber,
                                                 @Nullable final String pin,
                                                 final RedirectAttributes redirectAttributes) {
    return Optional.empty();
  }

  /**
   * The card status chooses the next step. An unknown card that asks for association sets the
   * self-association flag and re-renders, so processAuthOptions shows the association form.
   * NEW_PIN_REQUIRED shows the new-PIN page, and PIN_REQUIRED shows the card PIN page. Every other
   * status, including null, goes to handleLogin.
   */
  private String loginWithCardNumberInternal(final long deviceId,
                                             final String cardNumber,
                                             @Nullable final String pin,
                                             final Model model,
                                             final Locale locale,
                                             final RedirectAttributes redirectAttrs,
                                             final HttpSession httpSession) {
    final CardIDAuthResponse authResponse = extDeviceAPI.authenticateUserWithCard(deviceId, cardNumber, pin);
    final AuthStatus status = authResponse.getStatus();
    final String page;
    switch (status) {
      case CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_REQUEST_ASSOCIATION -> {
        logger.info("Self-association requested, showing login form");
        model.addAttribute(CARD_SELF_ASSOC_ATTR, true);
        page = showLoginScreenInternal(model, deviceId, locale);
      }
      case CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED -> {
        addCustomPinAttributes(deviceId, model);
        page = getLoginNewPinPage();
        showBackButton(model);
      }
      case CardIDAuthResponse.CardIDAuthStatus.PIN_REQUIRED -> {
        // The PIN page is a single form, so multipleForms is reset even if it was set earlier.
        model.addAttribute(MULTIPLE_FORMS_ATTR, false);
        model.addAttribute(VIRTUAL_NUMBER_PAD_ATTR, style.isVirtualNumberPadSupported(deviceId));
        addBlankPinErrorMessageIfNeeded(pin, model, locale);
        addCustomPinAttributes(deviceId, model);
        page = getLoginCardPinPage();
        showBackButton(model);
      }
      case null, default -> page = handleLogin(deviceId, cardNumber, authResponse, redirectAttrs, locale, model, httpSession);
    }
    return page;
  }

  /**
   * A null PIN means no PIN field was posted, as on the first card read, so no error is added. A
   * posted "" or "  " adds the "pin-required" message.
   */
  private void addBlankPinErrorMessageIfNeeded(@Nullable final String pin, final Model model, final Locale locale) {
    if (pin != null && StringUtils.isBlank(pin)) {
      model.addAttribute("errorMessage", getMessage("pin-required", locale));
    }
  }

  /**
   * The self-association flag and card number are set first, so every re-render, whether for a
   * blank username or a failure, stays on the association form. On success, only the success page
   * is shown; the user is not logged in here.
   */
  @PostMapping(path = LOGIN_MAPPING_URI, params = {"username", "password", "!id", "cardnumber", "!pin", "!new-pin", "!confirmed-new-pin"})
  @Transactional
  public String loginWithCardAssociation(final Locale locale,
                                         final Model model,
                                         @RequestParam("username") final String username,
                                         @RequestParam("password") final String password,
                                         @RequestParam("cardnumber") final String cardNumber,
                                         @PathVariable("deviceId") @DeviceId final long deviceId) {
    model.addAttribute(CARD_SELF_ASSOC_ATTR, true);
    model.addAttribute(CARD_NUMBER_ATTR, cardNumber);
    if (StringUtils.isBlank(username)) {
      model.addAttribute("errorMessage", getMessage("device.web.login.blank.username", locale));
      return showLoginScreenInternal(model, deviceId, locale);
    }

    try {
      final AuthResponse authResponse = extDeviceAPI.associateCardNoWithUserWithUsernamePassword(deviceId, username, password, cardNumber);
      if (authResponse.isSuccess()) {
        showBackButton(model);
        return DeviceTemplatePage.LOGIN_CARD_SELF_ASSOCIATION_SUCCESS.page;
      } else {
        final String error = getErrorMessage(authResponse);
        return showFailedLoginScreen(deviceId, model, error, locale);
      }
    } catch (final Exception e) {
      logger.error("Login failed for user: {}", username, e);
      final String errorMessage = getMessageForException("device.web.login.error.", e, locale);
      return showFailedLoginScreen(deviceId, model, errorMessage, locale);
    }
  }

  /**
   * This handler is matched when an ID is posted with both new-PIN fields and no current PIN.
   */
  @PostMapping(path = LOGIN_MAPPING_URI, params = {"!username", "!password", "id", "!cardnumber", "!pin", "new-pin", "confirmed-new-pin"})
  @Transactional
  public String assignPinToId(final Locale locale,
                              final Model model,
                              @RequestParam("id") final String id,
                              @RequestParam("new-pin") final String newPin,
                              @RequestParam("confirmed-new-pin") final String confirmedNewPin,
                              @PathVariable("deviceId") @DeviceId final long deviceId) {
    model.addAttribute(ID_NUMBER_ATTR, id);
    // The supplier defers the reset until getAssignPinMessage has validated both PIN fields.
    return assignPin(deviceId, locale, model, newPin, confirmedNewPin, () -> extDeviceAPI.resetUserIDPin(id, newPin));
  }

  /**
   * This is the card counterpart of assignPinToId. The reset also receives the device id.
   */
  @PostMapping(path = LOGIN_MAPPING_URI, params = {"!username", "!password", "!id", "cardnumber", "!pin", "new-pin", "confirmed-new-pin"})
  @Transactional
  public String assignPinToCard(final Locale locale,
                            final Model model,
                            @RequestParam("cardnumber") final String cardNumber,
                            @RequestParam("new-pin") final String newPin,
                            @RequestParam("confirmed-new-pin") final String confirmedNewPin,
                            @PathVariable("deviceId") @DeviceId final long deviceId) {
    model.addAttribute(CARD_NUMBER_ATTR, cardNumber);
    return assignPin(deviceId, locale, model, newPin, confirmedNewPin, () -> extDeviceAPI.resetUserCardPin(deviceId, cardNumber, newPin));
  }

  /**
   * The outcome message decides the page. A null message means the PIN was set.
   */
  private String assignPin(final long deviceId,
                           final Locale locale,
                           final Model model,
                           final String newPin,
                           final String confirmedNewPin,
                           final Supplier<SetPINResponse> assignPinSupplier) {
    final String errorMessage = getAssignPinMessage(newPin, locale, confirmedNewPin, assignPinSupplier);
    return assignPinPageForMessage(deviceId, errorMessage, model);
  }

  /**
   * On error, the new-PIN page is shown again with the message, the back button and the PIN field
   * attributes. Otherwise the success page is returned.
   */
  private String assignPinPageForMessage(final long deviceId, @Nullable final String errorMessage, final Model model) {
    if (errorMessage == null) {
      return DeviceTemplatePage.NEW_PIN_SUCCESS.page;
    } else {
      model.addAttribute("errorMessage", errorMessage);
      showBackButton(model);
      addCustomPinAttributes(deviceId, model);
      return getLoginNewPinPage();
    }
  }

  /**
   * Checks run in order: empty new PIN, empty confirmation, then mismatch. For example, "1234" and
   * "1243" give the mismatch message and never call the supplier. Once the service call succeeds,
   * the result is null.
   */
  @Nullable
  private String getAssignPinMessage(final String newPin,
                                     final Locale locale,
                                     final String confirmedNewPin,
                                     final Supplier<SetPINResponse> assignPinSupplier) {
    final String errorMessage;
    if (StringUtils.isBlank(newPin)) {
      errorMessage = getMessage("device.web.login.new-pin.empty", locale);
    } else if (StringUtils.isBlank(confirmedNewPin)) {
      errorMessage = getMessage("device.web.login.confirmed-new-pin.empty", locale);
    } else if (!newPin.equals(confirmedNewPin)) {
      errorMessage = getMessage("device.web.login.confirmed-new-pin.mismatch", locale);
    } else {
      final SetPINResponse setPinResponse = assignPinSupplier.get();
      if (setPinResponse.isSuccess()) {
        errorMessage = null;
      } else {
        errorMessage = setPinResponse.getErrorMessage();
      }
    }
    return errorMessage;
  }

  /**
   * This is the common tail of the login handlers. The session timeout is set before branching, so
   * it applies whether the login succeeds or fails. A failed NEW_PIN_REQUIRED response leads to
   * the new-PIN page; any other failure re-renders the screen with getErrorMessage's text.
   */
  String handleLogin(final long deviceId,
                     @Nullable final String cardNumber,
                     final AuthResponse authResponse,
                     final RedirectAttributes redirectAttrs,
                     final Locale locale,
                     final Model model,
                     final HttpSession httpSession) {
    final String username = authResponse.getUserName();
    logger.debug("AuthResponse for device {}, username '{}', card '{}' is: {}", deviceId, username, cardNumber, authResponse);
    httpSession.setMaxInactiveInterval(SESSION_TIMEOUT_SECS); // 30 minutes max
    if (authResponse.isSuccess()) {
      return handleLoginSuccess(deviceId, username, authResponse, locale, redirectAttrs, httpSession, model);
    }
    if (authResponse.getStatus() == CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED) {
      showBackButton(model);
      addCustomPinAttributes(deviceId, model);
      return getLoginNewPinPage();
    } else {
      final String error = getErrorMessage(authResponse);
      return showFailedLoginScreen(deviceId, model, error, locale);
    }
  }

  /**
   * The busy check runs before the session is touched. webLogin populates the session before
   * deviceLogin runs, so a LoginException from either step invalidates a fully initialized session
   * and shows the error.
   */
  private String handleLoginSuccess(final long deviceId,
                                    final String username,
                                    final AuthResponse authResponse,
                                    final Locale locale,
                                    final RedirectAttributes redirectAttrs,
                                    final HttpSession httpSession,
                                    final Model model) {
    if (isDeviceBusy(deviceId)) {
      logger.debug("Device busy, preventing login.");
      final String busyMessage = getMessage("device.web.login.error.device-busy", locale);
      return showFailedLoginScreen(deviceId, model, busyMessage, locale);
    }

    try {
      final String redirectPage = webLogin(deviceId, username, authResponse, locale, redirectAttrs);
      deviceLogin(locale, deviceId, username, redirectAttrs, authResponse);
      // The "redirect:" prefix makes Spring MVC send a redirect. Attributes added to
      // redirectAttrs, such as auto-released-jobs, become query parameters.
      return "redirect:" + redirectPage;
    } catch (final LoginException ex) {
      rollbackWebLogin(httpSession);
      final String errorMessage = errorMessageOf(ex, locale);
      return showFailedLoginScreen(deviceId, model, errorMessage, locale);
    }
  }

  /**
   * By default this returns the exception's message unchanged. Subclasses may localize it with the
   * given locale.
   */
  protected String errorMessageOf(final LoginException ex, final Locale locale) {
    return ex.getMessage();
  }

  /**
   * This only returns true when going directly to print release. It then returns true if the user
   * has held jobs or skipping is off. For example, no jobs with skipping on gives false; no jobs
   * with skipping off gives true.
   */
  boolean loginToPrintRelease(final long deviceId,
                                      final String username,
                                      final boolean directToPrintRelease,
                                      final boolean skipPrintReleaseWhenNoJobs) {
    if (directToPrintRelease) {
      final boolean hasJobs = extDeviceReleaseAPI.getHeldPrintJobsSummary(deviceId, username).hasJobs();
      return hasJobs || !skipPrintReleaseWhenNoJobs;
    }
    return false;
  }

  /**
   * Flag to enable launching print release directly upon login.
   * @return true to go to print release directly after login.
   */
  protected boolean isDirectToPrintRelease(final long deviceId) {
    return false;
  }

  /**
   * Flag to skip print release after login when the user has no held print jobs.
   */
  protected boolean isSkipPrintReleaseWhenNoPrintJobs(final long deviceId) {
    return false;
  }

  /**
   * In one transaction, this method reads the device flags, changes the session id, fills
   * userSession and computes the redirect target. The session id changes before any user data is
   * stored in the session.
   */
  private String webLogin(final long deviceId, final String username, final AuthResponse authResponse, final Locale locale, final RedirectAttributes redirectAttrs) {
    return transactionHelper.runInTransaction(() ->
    {
      final boolean releaseAllEnabled = extDeviceAPI.isReleaseAllEnabled(deviceId);
      final boolean forceHomeScreen   = getDeviceConfigBoolean(deviceId, "system.home-screen.mandatory");
      final boolean scanningEnabled   = isScanningEnabled(deviceId, username);
      final boolean printReleaseEnabled = extDeviceAPI.isPrintReleaseEnabled(deviceId);

      final BasicUserDetails userDetails = extDeviceAPI.getBasicUserDetails(username);
      final String fullName = userDetails == null ? null : userDetails.getFullName();

      // Prevents session fixation
      servletRequest.changeSessionId();

      userSession.setDeviceId(deviceId);
      userSession.setUsername(username);
      userSession.setFullName(fullName);
      userSession.setReleaseAllEnabled(releaseAllEnabled);
      extDeviceAPI.getPersonalAccount(username, locale, deviceId).ifPresent(userSession::setPersonalAccount);
      // This call must follow setUsername, because getDefaultSharedAccount throws while the
      // session has no username. It also reads the device id set above.
      userSession.setDefaultSharedAccount(getDefaultSharedAccount());
      setHomeButtonEnabled(forceHomeScreen, scanningEnabled, printReleaseEnabled, deviceId);

      logger.debug("User session for device {} initialized as: {}", userSession.getDeviceId(), userSession);

      final int autoReleasedJobs = authResponse.getAutoReleasedJobs();
      // Negative values mean no count was reported. Zero is still passed on, giving
      // auto-released-jobs=0.
      if (autoReleasedJobs > -1) {
        redirectAttrs.addAttribute("auto-released-jobs", autoReleasedJobs);
      }
      // This call reads the username from userSession, so it depends on the setters above having
      // run.
      return getLoginRedirectPageTemplate(deviceId, forceHomeScreen, scanningEnabled, printReleaseEnabled);
      }
    );
  }


  /**
   * Flag to enable launching integrated scanning upon login.
   */
  protected boolean reconfigureIntegratedScanning() {
    return true;
  }

  /**
   * The && short-circuits, so the API is only queried when the hook allows scanning.
   */
  private boolean isScanningEnabled(final long deviceId, final String username) {
    return reconfigureIntegratedScanning() && extDeviceAPI.hasIntegratedScanActions(deviceId, username, true);
  }

  /**
   * Enables the home button when there is a home screen, scanning or print release to show; disables it otherwise.
   */
  public void setHomeButtonEnabled(final boolean forceHomeScreen, final boolean scanningEnabled, final boolean printReleaseEnabled, final long deviceId) {
    // Any one of the three flags enables the button.
    userSession.setHomeButtonEnabled(forceHomeScreen || scanningEnabled || printReleaseEnabled);
  }

  /**
   * Return the path of the login redirect view template
   */
  public String getLoginRedirectPageTemplate(final long deviceId, final boolean forceHomeScreen, final boolean scanningEnabled, final boolean printReleaseEnabled) {
    // The username from userSession must already be set; webLogin sets it before calling this
    // method.
    final String userName = Optional.ofNullable(userSession.getUsername()).orElseThrow(() -> new IllegalStateException("Username could not be null."));
    // Showing device functions at login takes precedence over every other target and unlocks the
    // device.
    final boolean deviceFunctionOnLogin = isShowDeviceFunctionsAtLogin(deviceId);
    if (deviceFunctionOnLogin) {
      return DeviceTemplatePage.UNLOCK.page;
    }
    final boolean directToPrintRelease = isDirectToPrintRelease(deviceId);
    // printReleaseEnabled is checked first, so held jobs are only queried when print release is
    // available.
    final boolean loginToPrintRelease = printReleaseEnabled && loginToPrintRelease(deviceId, userName, directToPrintRelease, isSkipPrintReleaseWhenNoPrintJobs(deviceId));
    // For example, with print release enabled and no direct flag, the result is HOME. With the
    // direct flag and held jobs, it is PRINT_RELEASE. With the direct flag, no jobs, skipping on,
    // no scanning and no forced home, it is UNLOCK.
    final boolean loginToHomePage = forceHomeScreen || scanningEnabled || (printReleaseEnabled && !directToPrintRelease);
    final String targetPage = loginToHomePage ? DeviceTemplatePage.HOME.page : DeviceTemplatePage.UNLOCK.page;
    return loginToPrintRelease ? DeviceTemplatePage.PRINT_RELEASE.page : targetPage;
  }

  /**
   * Returns true if the App is configured to show device functions at login.
   * @param deviceId The unique identifier of the device.
   * @return true to unlock the device functions right after login; false otherwise.
   */
  protected boolean isShowDeviceFunctionsAtLogin(final long deviceId) {
    return false;
  }

  /**
   * This throws while no username is set, and returns null when the API returns no selection
   * options.
   */
  @Nullable
  SharedAccount getDefaultSharedAccount() {
    if (userSession.getUsername() == null) {
      throw new IllegalStateException("Empty username");
    }
    final AccountSelectionOptions options = extDeviceAPI.getUserAccountSelectionOptions(userSession.getUsername(), userSession.getDeviceId());
    return options != null ? options.getDefaultSharedAccount() : null;
  }

  private void rollbackWebLogin(final HttpSession httpSession) {
    // Invalidating discards the HTTP session that webLogin had already populated and renamed.
    httpSession.invalidate();
  }

  /**
   * A non-blank error on a username/password response wins. Otherwise the status description is
   * used, and otherwise null, which showFailedLoginScreen replaces with the generic title message.
   */
  @Nullable
  protected String getErrorMessage(final AuthResponse authResponse) {
    if (authResponse instanceof UserPasswordAuthResponse usernameResponse) {
      if (StringUtils.isNotBlank(usernameResponse.getError())) {
        return usernameResponse.getError();
      }
    }
    if (authResponse.getStatus() != null && authResponse.getStatus().getDescription() != null) {
      return authResponse.getStatus().getDescription();
    } else {
      return null;
    }
  }

  String showFailedLoginScreen(final long deviceId, final Model model, @Nullable final String errorMessage, final Locale locale) {
    // A null message falls back to the localized "device.web.error.title" text, so the page always
    // shows some error.
    model.addAttribute("errorMessage", errorMessage != null ? errorMessage : getMessage("device.web.error.title", locale));
    return showLoginScreenInternal(model, deviceId, locale);
  }

  /**
   * This hook runs after webLogin. Throwing LoginException aborts the login, invalidates the
   * session and shows errorMessageOf's text.
   */
  protected void deviceLogin(final Locale locale,
                             final long deviceId,
                             final String username,
                             final RedirectAttributes redirectAttrs,
                             final AuthResponse authResponse) throws LoginException {
  }

  /**
   * Returning true blocks the login with the device-busy message before webLogin touches the
   * session.
   */
  protected abstract boolean isDeviceBusy(final long deviceId);

  /**
   * A present value replaces the default localized label on the guest-access button.
   */
  protected Optional<String> getGuestAccessButtonLabelOverride(final Locale locale, final long deviceId) {
      return Optional.empty();
  }

  /**
   * Overriding this changes the layout that getLoginLayout exposes to every view of this
   * controller.
   */
  protected String getLoginLayoutTemplate() {
    return "login/login-layout";
  }

  protected void showBackButton(Model model) {
    // Handlers call this only for sub-pages such as PIN entry, new PIN and self-association, so
    // the user can return to the login screen.
    model.addAttribute(SHOW_BACK_BUTTON_ON_AUTH_SCREEN, true);
  }

  private void addCustomIdAttributes(final long deviceId, final Model model) {
    // Both keys are always written: either the subclass's pair or NO_HTML_ATTRIBUTE.
    getIdFieldCustomHtmlAttribute(deviceId)
        .ifPresentOrElse(htmlAttr -> setHtmlAttribute(model, ID_CUSTOM_ATTRIBUTE_ATTR, ID_CUSTOM_VALUE_ATTR, htmlAttr),
            () -> setHtmlAttribute(model, ID_CUSTOM_ATTRIBUTE_ATTR, ID_CUSTOM_VALUE_ATTR, NO_HTML_ATTRIBUTE));
  }

  /**
   * This is protected so subclasses rendering their own PIN pages can add the same attributes.
   */
  protected void addCustomPinAttributes(final long deviceId, final Model model) {
    getPinFieldCustomHtmlAttribute(deviceId)
        .ifPresentOrElse(htmlAttr -> setHtmlAttribute(model, PIN_CUSTOM_ATTRIBUTE_ATTR, PIN_CUSTOM_VALUE_ATTR, htmlAttr),
            () -> setHtmlAttribute(model, PIN_CUSTOM_ATTRIBUTE_ATTR, PIN_CUSTOM_VALUE_ATTR, NO_HTML_ATTRIBUTE));
  }

  /**
   * Every view receives the ID login page name through this model attribute.
   */
  @ModelAttribute(LOGIN_ID_PAGE_ATTR)
  protected String getLoginIdPage() {
    return DeviceTemplatePage.LOGIN_ID.page;
  }

  /**
   * Subclasses may return another template for card PIN entry. It is used when the card status is
   * PIN_REQUIRED.
   */
  protected String getLoginCardPinPage() {
    return DeviceTemplatePage.LOGIN_CARD_PIN.page;
  }

  /**
   * Every new-PIN path uses this method, including the card status, handleLogin and a failed PIN
   * assignment.
   */
  protected String getLoginNewPinPage() {
    return DeviceTemplatePage.NEW_PIN.page;
  }
}
