/*
 * Base class for the device controllers. It supplies model attributes to every request its
 * subclasses handle: layout data, the request, the session and config locales, the display
 * locales, the cache serial and the secondary-button flag. It also turns exceptions into a
 * rendered message page. Most of these lookups fetch the DeviceSession from the KMDeviceManager by
 * the deviceId path variable, so subclass mappings must carry one. The exception handlers instead
 * read the device id from the request URI through the URI helper. Subclasses also get helpers for
 * redirecting to the message page, for the account selection and confirmation pages, for changing
 * locale and for logging the device out.
 */
package com.brarorex.device.web.konica.controller;

import biz.papercut.pcng.util.ApplicationInfo;

import com.google.common.collect.ImmutableSet;
import com.brarorex.device.web.konica.AccountConfirmationData;
import com.brarorex.device.web.konica.KMDeviceManager;
import com.brarorex.device.web.konica.KonicaSoapOutbound;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.helper.KMRequestUriHelper;
import com.brarorex.device.web.konica.ioption.Message;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.service.KMCommonService;
import com.brarorex.device.web.konica.service.KMDeviceControllerUriFactory;
import com.brarorex.device.web.konica.service.LookAndFeel;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.SharedAccount;
import com.brarorex.server.lang.service.PrintJobMissingServiceException;
import com.brarorex.server.lang.service.PrintJobServiceException;
import com.brarorex.server.lang.service.PrintJobUpdateFailedServiceException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Super class for all device controllers.
 */
public abstract class AbstractController {

  private static final Logger logger = LoggerFactory.getLogger(AbstractController.class);

  /**
   * Prefix for view names, so views resolve under it, for example "konica/message".
   */
  protected static final String PAGE_PATH_ROOT            = "konica/";

  /**
   * Spring MVC view-name prefix that turns a returned name into a redirect instead of a rendered
   * view.
   */
  protected static final String REDIRECT                  = "redirect:";

  protected static final String JOB_ID_ATTR               = "jobId";

  protected static final String ACCOUNT_ID_ATTR           = "account_id";

  protected static final String JOBS_AUTO_RELEASED_ATTR   = "jobsAutoReleased";

  protected static final String CARD_NO_ATTR              = "cardNo";
  protected static final String ID_NUMBER_ATTR            = "idNumber";

  protected static final String TITLE_KEY_ATTR            = "titleKey";
  protected static final String TARGET_ATTR               = "target";
  protected static final String MESSAGE_ATTR              = "message";
  protected static final String METHOD_ATTR               = "method";

  protected static final String UNRESTRICTED_ATTR         = "unrestricted";
  protected static final String BALANCE_ATTR              = "balance";
  protected static final String ACCOUNT_ATTR              = "account";
  protected static final String AUTO_SUBMIT_ATTR          = "autoSubmit";
  protected static final String ACCOUNT_CONFIRM_ENABLED_ATTR = "accountConfirmationEnabled";
  protected static final String RETURN_PAGE_ATTR          = "return";
  protected static final String BACK_TO_ATTR              = "back-to";
  protected static final String LAYOUT_DATA_ATTR          = "layoutData";
  protected static final String REQUEST_ATTR              = "request";

  /**
   * A relative redirect to the account selection page, used by withAccount.
   */
  protected static final String REDIRECT_TO_ACCOUNT_SELECT = REDIRECT + "account";

  /**
   * Message key for the localized label of the personal account, used when no shared account is
   * chosen.
   */
  protected static final String MY_PERSONAL_ACCOUNT_CODE = "my-personal-account";
  protected static final String PRE_SELECTED_ACCOUNT = "preSelectedAccount";
  protected static final String PRE_SELECTED_ACCOUNT_INVOICED = "accountInvoiced";
  protected static final String PRE_SELECTED_ACCOUNT_COMMENT = "accountComment";

  protected static final String JOB_UPDATE_FAILED = "print-settings.update-failed";

  protected static final String JOB_NOT_AVAILABLE_CODE = "print-settings.job-details.job-not-available";

  protected static final String WEB_APPLICATION_ERROR = "web.application.error";

  /**
   * Return-to paths for which account confirmation is skipped. They are matched exactly against
   * the URI path, so "print-release?x=1" matches but "/print-release" does not.
   */
  private static final Set<String> SKIPPED_ACCOUNT_CONFIRM_PAGE = ImmutableSet
      .of("print-release", "print-settings", "chosen-account", "chosen-account/confirm");

  /**
   * Source of the per-device DeviceSession that nearly every lookup here goes through.
   */
  private KMDeviceManager         serviceManager;

  private KMCommonService         commonService;

  private KMDeviceControllerUriFactory uriFactory;

  private KMRequestUriHelper uriHelper;

  /**
   * Get the device session manager.
   */
  public KMDeviceManager getServiceManager() {
    return this.serviceManager;
  }

  /**
   * Set the device service manager.
   */
  @Autowired
  public void setServiceManager(@Qualifier("konicaDeviceManager") KMDeviceManager serviceManager) {
    this.serviceManager = serviceManager;
  }

  /**
   * Get common service.
   */
  public KMCommonService getCommonService() {
    return this.commonService;
  }

  /**
   * Set the common service.
   */
  @Autowired
  public void setCommonService(KMCommonService commonService) {
    this.commonService = commonService;
  }

  /**
   * Get URI factory.
   */
  public KMDeviceControllerUriFactory getUriFactory() {
    return this.uriFactory;
  }

  /**
   * Set device controller URI factory.
   */
  @Autowired
  public void setUriFactory(KMDeviceControllerUriFactory uriFactory) {
    this.uriFactory = uriFactory;
  }

  /**
   * Set URI helper.
   */
  @Autowired
  public void setUriHelper(final KMRequestUriHelper uriHelper) {
    this.uriHelper = uriHelper;
  }

  /**
   * Builds the layoutData model attribute from the session's look and feel and the custom logo
   * setting. Sizes are applied only when positive and text and image colors only when not blank,
   * so LayoutData keeps its defaults otherwise.
   */
  @ModelAttribute(LAYOUT_DATA_ATTR)
  public LayoutData getLayoutData(@PathVariable final long deviceId)
      throws ServiceException, UnknownHostException {
    DeviceSession device = serviceManager.getDeviceSession(deviceId);
    LookAndFeel lookAndFeel = device.getLookAndFeel();
    // The configured logo file name is turned into a path by getLogoPath, which also depends on
    // the modern UI flag.
    String logoFilename = getCommonService().getExtDeviceAPI()
        .getDeviceConfig(deviceId,
            "ext-device.konica-minolta.browser.custom-logo-filename");

    boolean useModernUi = getCommonService().isUseModernUi(deviceId);

    LayoutData layoutData = new LayoutData(commonService.getLogoPath(logoFilename, useModernUi),
        lookAndFeel.isShowLogoutButton(),
        lookAndFeel.isShowBackButton());

    if (lookAndFeel.getScreenWidth() > 0) {
      layoutData.setScreenWidth(lookAndFeel.getScreenWidth());
    }
    if (lookAndFeel.getScreenHeight() > 0) {
      layoutData.setScreenHeight(lookAndFeel.getScreenHeight());
    }

    if (StringUtils.isNotBlank(lookAndFeel.getHeaderTextColor())) {
      layoutData.setHeaderTextColor(lookAndFeel.getHeaderTextColor());
    }

    if (StringUtils.isNotBlank(lookAndFeel.getHeaderImageColor())) {
      layoutData.setHeaderImageColor(lookAndFeel.getHeaderImageColor());
    }

    // This uses isNotEmpty rather than isNotBlank, so a whitespace-only header color is still
    // applied. Setting a background color also blanks the header background image.
    if(StringUtils.isNotEmpty(lookAndFeel.getHeaderColor())) {
      layoutData.setHeaderBackgroundColor(lookAndFeel.getHeaderColor());
      layoutData.setHeaderBackgroundImage("");
    }

    layoutData.setShowHostname(lookAndFeel.isShowHostname());

    // The host lookup happens only when the hostname is shown; it can throw UnknownHostException,
    // which this method declares.
    if (lookAndFeel.isShowHostname()) {
      layoutData.setHostInfo(InetAddress.getLocalHost().getCanonicalHostName());
    }

    // Timeout is configured in seconds, the page expects milliseconds.
    layoutData.setInactivityTimeout(lookAndFeel.getInactivityTimeout() * 1000);
    layoutData.setPopupKeyboard(device.getDeviceConfig().isChromiumPopupKeyboard());
    layoutData.setUsername(device.getLoginContext().getUsername());

    // Logout goes to the device's logout controller, and back goes to its start controller.
    layoutData.setLogoutTarget(uriFactory.getLogoutControllerPath(deviceId));
    layoutData.setBackTarget(uriFactory.getStartControllerPath(deviceId));
    layoutData.setInDevice(device.isInDeviceFunctions());

    layoutData.setUseModernUi(useModernUi);

    return layoutData;
  }

  /**
   * Exposes the servlet request to views under the "request" attribute.
   */
  @ModelAttribute(REQUEST_ATTR)
  public HttpServletRequest getRequest(final HttpServletRequest request) {
    return request;
  }

  /**
   * Catch-all handler. Spring picks the closest matching exception type, so
   * WebApplicationException and PrintJobServiceException go to the handlers below. The message
   * wraps the common service's text for the exception in the localized "error" string.
   */
  @ExceptionHandler(Exception.class)
  public String handleServiceException(Exception ex,
      HttpServletRequest request,
      Model model,
      Locale requestLocale) {
    logger.error("handleException-e", ex);
    // handleMessage treats an id of -1 as no known device.
    long deviceId = uriHelper.extractDeviceId(request);
    String message = Message.getString("error", requestLocale,
        getCommonService().getExceptionMessage(ex));
    return handleMessage(deviceId, message, model, request);
  }

  /**
   * Shows a fixed localized message that carries no detail from the exception.
   */
  @ExceptionHandler(WebApplicationException.class)
  public String handleWebApplicationException(Exception ex,
      HttpServletRequest request,
      Model model,
      Locale requestLocale) {
    logger.error("handleWebApplicationException-e", ex);
    long deviceId = uriHelper.extractDeviceId(request);
    String message = Message.getString(WEB_APPLICATION_ERROR, requestLocale);
    return handleMessage(deviceId, message, model, request);
  }

  /**
   * Starts from the generic error message, then swaps in a specific key for the update-failed and
   * missing-job subclasses; any other subclass keeps the generic text.
   */
  @ExceptionHandler(PrintJobServiceException.class)
  public String handlePrintServiceException(PrintJobServiceException ex,
      HttpServletRequest request,
      Model model,
      Locale requestLocale) {
    logger.error("handlePrintServiceException-e", ex);
    String message = Message.getString("error", requestLocale,
        getCommonService().getExceptionMessage(ex));
    long deviceId = uriHelper.extractDeviceId(request);
    if (ex instanceof PrintJobUpdateFailedServiceException) {
      message = Message.getString(JOB_UPDATE_FAILED, requestLocale);
    } else if (ex instanceof PrintJobMissingServiceException) {
      message = Message.getString(JOB_NOT_AVAILABLE_CODE, requestLocale);
    }

    return handleMessage(deviceId, message, model, request);
  }

  /**
   * This is the locale chosen for the session, while configLocale below is the device's configured
   * locale.
   */
  @ModelAttribute("currentLocale")
  public Locale getCurrentLocale(@PathVariable final long deviceId) throws ServiceException {
    return getDeviceSession(deviceId).getDeviceSessionLocale();
  }

  @ModelAttribute("configLocale")
  public Locale getConfigLocale(@PathVariable final long deviceId) throws ServiceException {
    return getDeviceSession(deviceId).getDeviceConfigLocale();
  }

  /**
   * Renders the message view directly, filling the model itself. It adds a LayoutData that has
   * only the logo and hides both buttons, the message, a start target, the cache serial and the
   * request.
   */
  private String handleMessage(long deviceId, String message, Model model,
      HttpServletRequest request) {
    try {
      String logoFilename = getCommonService().getExtDeviceAPI()
          .getDeviceConfig(deviceId,
              "ext-device.konica-minolta.browser.custom-logo-filename");
      boolean useModernUi = getCommonService().isUseModernUi(deviceId);
      LayoutData layoutData = new LayoutData(commonService.getLogoPath(logoFilename, useModernUi),
          false, false);
      layoutData.setUseModernUi(useModernUi);
      model.addAttribute(LAYOUT_DATA_ATTR, layoutData);
    } catch (com.brarorex.server.lang.service.ServiceException e) {
      boolean useModernUi = getCommonService().isUseModernUi(deviceId);
      LayoutData layoutData = new LayoutData(
          commonService.getLogoPath("logo.png", useModernUi),
          false,
          false);
      layoutData.setUseModernUi(useModernUi);
      model.addAttribute(LAYOUT_DATA_ATTR, layoutData);
    }
    // Escape first, then insert the breaks, so only the added "<br />" is markup: "a<b\nc" becomes
    // "a&lt;b<br />c".
    model.addAttribute(MESSAGE_ATTR,
        StringEscapeUtils.escapeHtml(message).replaceAll("(\r\n|\n)", "<br />"));
    // With a device id of -1 the target falls back to the relative path "start".
    model.addAttribute(TARGET_ATTR,
        deviceId != -1L
            ? uriFactory.getStartControllerPath(
                deviceId)
            : "start");
    model.addAttribute("cache_serial", ApplicationInfo
        .getInstance().getCacheSerial());
    model.addAttribute(REQUEST_ATTR, request);
    return PAGE_PATH_ROOT + "message";
  }

  /**
   * Get the device session for the given device.
   *
   * @param deviceId
   *          the device ID.
   * @return the device session.
   * @throws ServiceException
   *           if the session cannot be obtained.
   */
  public DeviceSession getDeviceSession(final long deviceId) throws ServiceException {
    return serviceManager.getDeviceSession(deviceId);
  }

  /**
   * Same as the full overload, with the GET method.
   */
  String displayMessagePage(final long deviceId, RedirectAttributes redirectAttributes,
      @Nullable final String titleKey,
      final String message, final String targetPage) {
    return displayMessagePage(deviceId, redirectAttributes, titleKey, message, targetPage,
        RequestMethod.GET);
  }

  /**
   * Redirects to the device's message controller, passing the title key, target page, HTML-escaped
   * message and method as redirect attributes, which become query parameters of the redirect URL.
   */
  String displayMessagePage(final long deviceId, RedirectAttributes redirectAttributes,
      @Nullable final String titleKey,
      final String message, final String targetPage,
      final RequestMethod method) {
    redirectAttributes.addAttribute(TITLE_KEY_ATTR, titleKey);
    redirectAttributes.addAttribute(TARGET_ATTR, targetPage);
    redirectAttributes.addAttribute(MESSAGE_ATTR, StringEscapeUtils.escapeHtml(message));
    redirectAttributes.addAttribute(METHOD_ATTR, method);
    return REDIRECT + uriFactory.getMessageControllerPath(deviceId);
  }

  /**
   * Same as the full overload, with no title key and the GET method.
   */
  String displayMessagePage(final long deviceId, RedirectAttributes redirectAttributes,
      final String message,
      final String targetPage) {
    return displayMessagePage(deviceId, redirectAttributes, null, message, targetPage,
        RequestMethod.GET);
  }

  /**
   * Both session flags are set before the device logout call, so they stay set even if userLogout
   * throws SetupException. The logout targets the device's scan application number.
   */
  protected void logoutToHome(DeviceSession deviceSession) throws SetupException {
    deviceSession.setScanAppToHome(true);
    deviceSession.setInDeviceFunctions(false);
    KonicaSoapOutbound device = deviceSession.getDevice();
    device.userLogout(device.getScanAppNo());
    logger.info("Device logged out and locked");
  }

  /**
   * handleMessage adds the same value itself, so message pages have it too.
   */
  @ModelAttribute("cache_serial")
  public String getCacheSerial() {
    return ApplicationInfo.getInstance().getCacheSerial();
  }

  /**
   * Builds a SharedAccount with id -1 named by the localized personal-account message. getMessage
   * throws NoSuchMessageException if the key has no message for the locale.
   */
  protected static SharedAccount createPersonalAccount(final MessageSource messageSource,
      final Locale locale) {
    return new SharedAccount(-1L,
        messageSource.getMessage(MY_PERSONAL_ACCOUNT_CODE, null, locale),
        null,
        null,
        null,
        null,
        null,
        null,
        true,
        0);
  }

  /**
   * When returning from account selection, runs the action and returns its view. Otherwise it
   * redirects to account selection and passes the return page and back-to URL, so the caller is
   * re-entered with returning set.
   */
  protected String withAccount(final boolean returning, final String returnTo,
      final RedirectAttributes redirectAttrs,
      final Supplier<String> action, @Nullable final String backToUrl) {
    if (returning) {
      return action.get();
    }
    redirectAttrs.addAttribute(RETURN_PAGE_ATTR, returnTo);
    redirectAttrs.addAttribute(BACK_TO_ATTR, backToUrl);
    return REDIRECT_TO_ACCOUNT_SELECT;
  }

  /**
   * Null becomes "", whose path "" is not in the set, so the result is true.
   * "chosen-account/confirm?x=1" has path "chosen-account/confirm", so the result is false. A
   * string that does not parse as a URI, such as one containing a space, is logged and gives true.
   */
  protected boolean isAccountConfirmationSupported(@Nullable final String returnToPage) {
    try {
      String path = new URI(StringUtils.trimToEmpty(returnToPage)).getPath();
      return !SKIPPED_ACCOUNT_CONFIRM_PAGE.contains(path);
    } catch (URISyntaxException e) {
      logger.debug("Path is not a valid URI: {}, error: {}", returnToPage, e.getMessage());
      return true;
    }
  }

  /**
   * The locales the user may switch between on this device.
   */
  @ModelAttribute("displayLocales")
  public List<Locale> getDisplayedLocales(@PathVariable final long deviceId)
      throws ServiceException {
    return getDeviceSession(deviceId).getDeviceConfig().getUserSelectionLocales();
  }

  /**
   * && binds tighter than ||. Example: no display locales, auto-login allowed and not enabled
   * gives false || (true && true) = true.
   */
  @ModelAttribute("secondaryButtonsRequired")
  public boolean getSecondaryButtonsRequired(@PathVariable final long deviceId)
      throws ServiceException {
    AuthenticationOptions authModes = getDeviceSession(deviceId).getAuthenticationOptions();
    return !getDisplayedLocales(deviceId).isEmpty() ||
      authModes.isAllowAutoLogin() && !authModes.isEnableAutoLogin();
  }

  /**
   * Stores the chosen locale on the session, then redirects to the last segment of the posted URL.
   * For example, ".../device/7/print-release" redirects to "print-release", relative to the
   * current path.
   */
  @RequestMapping(path = "setLocale", method = RequestMethod.POST)
  public String setLocale(@PathVariable final long deviceId, final String locale,
      final String redirect) throws ServiceException {
    final DeviceSession deviceSession = getDeviceSession(deviceId);
    deviceSession.setDeviceSessionLocale(locale);
    return REDIRECT + convertRequestUrlToRedirectPath(redirect);
  }

  /**
   * With no '/', lastIndexOf returns -1 and the whole string is kept. A trailing '/' yields "". A
   * null URL throws NullPointerException.
   */
  protected static String convertRequestUrlToRedirectPath(final String requestUrl) {
    return requestUrl.substring(requestUrl.lastIndexOf('/') + 1);
  }

  /**
   * Changes the given layoutData in place. The logout button is only ever switched on here, never
   * off.
   */
  protected String setupAccountConfirmationPage(final long deviceId, final Model model,
      final LayoutData layoutData, final AccountConfirmationData confirmationData)
      throws ServiceException {
    DeviceSession deviceSession = getDeviceSession(deviceId);
    model.addAttribute("accountSelectionRequired",
        deviceSession.getAccountSelectionOptions().isAccountSelectionRequired());
    confirmationData.addDataToModel(model);

    if (deviceSession
        .getDeviceConfigBoolean("ext-device.konica-minolta.enable.screen-logout-button",
            false)) {
      layoutData.setShowLogoutButton(true);
    }

    return PAGE_PATH_ROOT + "accountConfirmation";
  }

}
