/*
 * Adapts the shared login flow to this device family. Before the login screen is shown,
 * beforeShowLoginScreen either clears the device's sessions or redirects to init so an existing
 * session can be restored. loginPage adds device-specific flags to the page model. The home screen
 * and the home button are turned on when the device has custom services configured, among other
 * conditions. Several yes/no options come from per-device config through fujiXeroxUtils. The
 * injected request and user session are the same beans the base class receives, so values set here
 * are visible to its logic.
 */
package com.brarorex.device.web.fujixerox.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.LoginController;
import com.brarorex.device.web.fujixerox.FujiXeroxSecurityProvider;
import com.brarorex.device.web.fujixerox.resource.FujiXeroxDeviceResources;
import com.brarorex.device.web.fujixerox.resource.FujiXeroxDeviceStyle;
import com.brarorex.device.web.fujixerox.soap.FujiXeroxCustomServices;
import com.brarorex.device.web.fujixerox.util.FujiXeroxUtils;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.service.TransactionHelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@FujiXeroxController
public class FujiXeroxLoginController extends LoginController {

  private static final Logger logger = LoggerFactory.getLogger(FujiXeroxLoginController.class);

  /**
   * Query parameter that forces a fresh login; only its presence is checked, so a bare
   * "?skipSessionCheck" with no value also counts.
   */
  private static final String SKIP_SESSION_CHECK_PARAMETER = "skipSessionCheck";

  private static final String CARD_AUTH_SCRIPT_SOURCE = "card-auth.js";
  private static final String CUSTOM_LOGIN_LAYOUT = "fx/login-layout";

  /**
   * Keys of the model attributes that loginPage adds for the login template.
   */
  private static final String NEW_BROWSER_SESSION_ATTR = "newBrowserSession";
  private static final String FX_AUTO_FOCUS_LOGIN_ID = "fxAutoFocusLoginId";
  private static final String FX_NUMERIC_LOGIN_ID = "fxNumericLoginId";

  /**
   * These are the same objects handed to the base constructor, kept here so the overrides can use
   * their device-specific methods.
   */
  private final FujiXeroxDeviceStyle style;
  private final HttpServletRequest request;
  private final FujiXeroxSecurityProvider securityProvider;
  private final FujiXeroxDeviceResources deviceResources;
  private final FujiXeroxUtils fujiXeroxUtils;
  private final FujiXeroxCustomServices fujiXeroxCustomServices;

  @Autowired
  public FujiXeroxLoginController(
      ExtDeviceAPI extDeviceAPI,
      ExtDeviceReleaseAPI extDeviceReleaseAPI,
      FujiXeroxDeviceResources resources,
      FujiXeroxDeviceStyle style,
      MessageSource messageSource,
      UserSession userSession,
      EventBus eventBus,
      ResourceConfig resourceConfig,
      HttpServletRequest request,
      FujiXeroxSecurityProvider securityProvider,
      FujiXeroxUtils fujiXeroxUtils,
      TransactionHelper transactionHelper,
      FujiXeroxCustomServices fujiXeroxCustomServices) {
    super(
        extDeviceAPI,
        extDeviceReleaseAPI,
        resources,
        style,
        messageSource,
        userSession,
        eventBus,
        resourceConfig,
        request,
        transactionHelper);
    this.style = style;
    this.request = request;
    this.securityProvider = securityProvider;
    this.deviceResources = resources;
    this.fujiXeroxUtils = fujiXeroxUtils;
    this.fujiXeroxCustomServices = fujiXeroxCustomServices;
  }

  @Override
  protected Optional<String> beforeShowLoginScreen(
      long deviceId, String cardNumber, RedirectAttributes redirectAttributes) {
    // Runs first on every call, before either session branch, so both the skip path and the
    // restore path pass through it.
    style.validateEwbVersion(request);

    if (request.getParameterMap().containsKey(SKIP_SESSION_CHECK_PARAMETER)) {
      logger.debug(
          "Request for login page bypassing any session checks. "
              + "Clearing out device sessions for device ID '{}'",
          deviceId);
      // Once the sessions are cleared, execution falls through to the base method instead of
      // returning, so the normal login screen is prepared.
      securityProvider.clearDeviceSessions(deviceId);
    } else if (securityProvider.hasDeviceSession(deviceId)) {
      logger.debug(
          "Found existing device sessions for device ID '{}', checking if they should be restored",
          deviceId);
      // A flash attribute survives the redirect, so init can send the user back to the page they
      // first asked for; it is null when the request lacks that parameter.
      redirectAttributes.addFlashAttribute(
          "originalRequestUri", request.getParameter("originalRequestUri"));
      // A non-empty Optional short-circuits the base logic, so the login screen is not built at
      // all.
      return Optional.of("redirect:init");
    }

    return super.beforeShowLoginScreen(deviceId, cardNumber, redirectAttributes);
  }

  @Override
  protected List<String> getCardLoginJavaScriptSources() {
    // Returns exactly one script, the card-auth.js path resolved by the device resources.
    return Collections.singletonList(deviceResources.getScriptSourcePath(CARD_AUTH_SCRIPT_SOURCE));
  }

  @Override
  protected DeviceTemplatePage loginPage(
      long deviceId,
      Model model,
      boolean cardLoginEnabled,
      boolean idLoginEnabled,
      boolean usernameLoginEnabled) {
    // All attributes are added before the base loginPage call, so the page it builds already
    // carries them.
    model.addAttribute("fxLockInput", fujiXeroxUtils.isLockInput(deviceId));
    boolean hasReferer = StringUtils.isNotBlank(request.getHeader(HttpHeaders.REFERER));
    // no referer means a new browser session
    model.addAttribute(NEW_BROWSER_SESSION_ATTR, !hasReferer);
    // Apply option from device config
    model.addAttribute(
        FX_AUTO_FOCUS_LOGIN_ID, style.getAutoFocusLoginIdField(deviceId).orElse(true));
    model.addAttribute(FX_NUMERIC_LOGIN_ID, style.isLoginIdFieldNumeric(deviceId));
    return super.loginPage(deviceId, model, cardLoginEnabled, idLoginEnabled, usernameLoginEnabled);
  }

  @Override
  public String getLoginRedirectPageTemplate(
      long deviceId, boolean forceHomeScreen, boolean scanningEnabled, boolean printReleaseEnabled) {
    // The service result is copied into an insertion-ordered map so that removeIf below changes
    // only this copy. The lookup uses the session's device id, not the deviceId argument.
    Map<String, String> customApps = new LinkedHashMap<>(fujiXeroxCustomServices.getCustomServices(
        getUserSession().getDeviceId()));

    // The check is a case-sensitive substring match on the value. For example, with {a="copy-app",
    // b="scan"} and copying not allowed, only b is left, so the home screen is still shown. If
    // only the copy entry existed, the map would be empty and showHomeScreen would equal
    // forceHomeScreen.
    customApps.entrySet()
        .removeIf(e -> e.getValue().contains("copy") && !extDeviceAPI.allowCopying(
            getUserSession().getDeviceId(), getUserSession().getUsername()));
    boolean showHomeScreen = forceHomeScreen || !customApps.isEmpty();
    
    return super.getLoginRedirectPageTemplate(deviceId, showHomeScreen, scanningEnabled, printReleaseEnabled);
  }

  @Override
  protected boolean isDeviceBusy(long deviceId) {
    // Always reported as not busy
    return false;
  }

  /**
   * Serves the csProp.xml file built by the device resources; the response is the same whatever
   * deviceId appears in the path.
   */
  @GetMapping(path = "/{deviceId}/login/csProp.xml")
  @ResponseBody
  public ResponseEntity<InputStreamResource> getPropertiesFile() {
    return deviceResources.createPropFileResponse("csProp.xml");
  }

  @Override
  public String getLoginLayoutTemplate() {
    return CUSTOM_LOGIN_LAYOUT;
  }

  @Override
  public Optional<String> getGuestAccessButtonLabelOverride(Locale locale, long deviceId) {
    // An empty result means no label is configured for the device.
    return fujiXeroxUtils.getDeviceConfig(deviceId, CommonConfigOption.GUEST_ACCESS_LABEL);
  }

  @Override
  protected boolean isShowDeviceFunctionsAtLogin(long deviceId) {
    return fujiXeroxUtils.getDeviceConfigBoolean(
        deviceId, CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN);
  }

  @Override
  protected boolean isDirectToPrintRelease(long deviceId) {
    return fujiXeroxUtils.getDeviceConfigBoolean(
        deviceId, CommonConfigOption.DIRECT_TO_RELEASE_PAGE);
  }

  @Override
  protected boolean isSkipPrintReleaseWhenNoPrintJobs(long deviceId) {
    // The decision is made entirely by the utils helper from this device's configuration.
    return fujiXeroxUtils.skipPrintReleaseWhenNoPrintJobs(deviceId);
  }

  @Override
  public void setHomeButtonEnabled(
      boolean forceHomeScreen, boolean scanningEnabled, boolean printReleaseEnabled,
      long deviceId) {

    // Any one of four conditions turns the button on: a forced home screen, scanning, print
    // release that does not go straight to the release page, or any custom service. Copy entries
    // are not filtered here, unlike in getLoginRedirectPageTemplate.
    userSession.setHomeButtonEnabled(
        forceHomeScreen
            || scanningEnabled
            || (printReleaseEnabled && !isDirectToPrintRelease(deviceId))
            || (!fujiXeroxCustomServices.getCustomServices(
            getUserSession().getDeviceId()).isEmpty()));
  }
}
