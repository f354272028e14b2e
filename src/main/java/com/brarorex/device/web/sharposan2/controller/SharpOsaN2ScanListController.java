/*
 * Serves the entry point of the scan app and, on first entry, switches the device into an enabled
 * state for the logged-in user. showPage requires a device session from the current request whose
 * device id matches the requested one. An enabled session gets the base scan list. A disabled
 * session has its user session data saved, the device enabled with the user's account id and the
 * scan app shown, then returns an empty template. Once the session is enabled,
 * bypassAccountSelection also returns true. The default state of the scan prompt checkbox comes
 * from per-device config.
 */
package com.brarorex.device.web.sharposan2.controller;

import biz.papercut.pcng.util.ApplicationException;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanListController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.SharpOsaN2SecurityProvider;
import com.brarorex.device.web.sharposan2.resource.SharpOsaN2Template;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.device.web.sharposan2.util.ControllerUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Controller for Scan List - the starting point of the scan action.
 *
 * If the device session is not yet enabled, the device is enabled for the logged-in user and the scan app is shown.
 */
@SharpOsaN2Controller
public class SharpOsaN2ScanListController extends ScanListController {

  /**
   * Request from which DeviceSessionUtil looks up the device session.
   */
  private final HttpServletRequest servletRequest;
  private final SharpOsaN2Manager sharpOsaN2Manager;
  /**
   * Saves the logged-in user's session data before the device is enabled.
   */
  private final SharpOsaN2SecurityProvider securityProvider;

  /**
   * Spring injects all eleven arguments. The first eight go to the base class, and the last three
   * are stored for session handling.
   */
  @Autowired
  public SharpOsaN2ScanListController(ExtDeviceAPI extDeviceAPI,
                                      @SharpOsaN2 DeviceResources resources,
                                      @SharpOsaN2 DeviceStyle style,
                                      MessageSource messageSource,
                                      UserSession userSession,
                                      EventBus eventBus,
                                      ScanSettings scanSettings,
                                      ResourceConfig resourceConfig,
                                      SharpOsaN2SecurityProvider securityProvider,
                                      SharpOsaN2Manager sharpOsaN2Manager,
                                      HttpServletRequest servletRequest) {

    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);

    this.securityProvider = securityProvider;
    this.sharpOsaN2Manager = sharpOsaN2Manager;
    this.servletRequest = servletRequest;
  }

  @ModelAttribute("showHomeButton")
  public boolean isShowHomeButton() {
    // Spring adds this to the model as showHomeButton before each handler here, and ControllerUtil
    // makes the decision.
    return ControllerUtil.isShowHomeButton(servletRequest, extDeviceAPI, sharpOsaN2Manager);
  }

  @Override
  protected String showPage(final long papercutDeviceId, final Model model, Locale locale) {
    // Throws ApplicationException when the request has no device session or the session belongs to
    // a different device; for example, a session for device 7 with a requested id of 8.
    DeviceSession deviceSession = DeviceSessionUtil.getSession(sharpOsaN2Manager, servletRequest)
                                                   .filter(session -> session.getPapercutDeviceId() == papercutDeviceId)
                                                   .orElseThrow(() -> new ApplicationException("HTTP request has no valid device ID"));

    if (deviceSession.isEnabled()) {
      // An already enabled session takes the normal scan list path.
      return super.showPage(papercutDeviceId, model, locale);
    } else {
      // Device not enabled yet: save the session data, enable the device for the logged-in user
      // and show the scan app.
      return deviceSession.getLoggedInUserSession()
                          .map(deviceUserSession -> {
                            // Order matters here: session data is saved first, then the device is
                            // enabled with the user's account id, then the scan app is shown. A
                            // disabled session without a logged-in user session ends in
                            // IllegalStateException instead.
                            securityProvider.saveSessionData(deviceUserSession);
                            sharpOsaN2Manager.enableDevice(deviceSession, deviceUserSession.getSharpUserAccountId());
                            sharpOsaN2Manager.showScanApp(deviceSession);
                            // No scan list is rendered on this request. A later visit with the
                            // now-enabled session goes through the base showPage.
                            return SharpOsaN2Template.EMPTY.getPath();
                          })
                          .orElseThrow(() -> new IllegalStateException("Enabled device has no user session"));
    }
  }

  /**
   * Reads the per-device SCAN_PROMPT_CHECKBOX_CHECKED flag through a key resolved by ConfigUtil.
   */
  protected boolean isPromptForScanEnabledByDefault(long papercutDeviceId) {
    return getDeviceConfigBoolean(papercutDeviceId, ConfigUtil.getDeviceConfigKey(
        papercutDeviceId, SharpOsaN2ConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED, extDeviceAPI));
  }

  /**
   * True if the base rules already allow the bypass. Otherwise it is true only when the request's
   * device session exists and is enabled; no session gives false.
   */
  @Override
  protected boolean bypassAccountSelection(boolean isScanTrackingEnabled) {
    // checking for DeviceSession has been enabled, return true
    return super.bypassAccountSelection(isScanTrackingEnabled) ||
        DeviceSessionUtil.getSession(sharpOsaN2Manager, servletRequest)
                         .map(DeviceSession::isEnabled)
                         .orElse(false);

  }

}
