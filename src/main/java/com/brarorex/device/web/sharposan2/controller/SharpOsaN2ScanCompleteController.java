/*
 * Ends the scan workflow on the completion screen, adding platform behaviour to
 * ScanCompleteController. Home-button visibility is delegated to ControllerUtil, while the home
 * URL and the completion timeout come from per-device config read through ConfigUtil keys.
 * afterScanCompleted runs the base completion logic, then clears the user session's error redirect
 * and persists the logged-in user's session data through the security provider. The device session
 * held by SharpOsaN2Manager is the shared state: it decides both where Home leads and whose data
 * gets saved.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanCompleteController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.SharpOsaN2SecurityProvider;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.device.web.sharposan2.util.ControllerUtil;
import com.brarorex.device.web.sharposan2.util.UrlUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Controller for Scan Complete action - concludes the scan app workflow
 */
@SharpOsaN2Controller
public class SharpOsaN2ScanCompleteController extends ScanCompleteController {

  /**
   * Persists the logged-in user's session data once scanning has finished.
   */
  private final SharpOsaN2SecurityProvider securityProvider;
  /**
   * Request consulted by ControllerUtil to decide whether the home button is shown.
   */
  private final HttpServletRequest servletRequest;
  /**
   * Source of the device session that picks the home URL and the user whose data is saved after
   * scanning.
   */
  private final SharpOsaN2Manager sharpOsaN2Manager;

  /**
   * Spring autowires this protected constructor. The base arguments are passed up first, and the
   * three extra collaborators are then stored.
   */
  @Autowired
  protected SharpOsaN2ScanCompleteController(ExtDeviceAPI extDeviceAPI,
                                             @SharpOsaN2 DeviceResources resources,
                                             @SharpOsaN2 DeviceStyle style,
                                             MessageSource messageSource,
                                             UserSession userSession,
                                             EventBus eventBus, ResourceConfig resourceConfig,
                                             ScanSettings scanSettings,
                                             SharpOsaN2SecurityProvider securityProvider,
                                             SharpOsaN2Manager sharpOsaN2Manager,
                                             HttpServletRequest servletRequest) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
    this.securityProvider = securityProvider;
    this.servletRequest = servletRequest;
    this.sharpOsaN2Manager = sharpOsaN2Manager;
  }

  @ModelAttribute("showHomeButton")
  public boolean isShowHomeButton() {
    // Spring adds this to the model as showHomeButton before each handler in this controller runs,
    // so the view receives ControllerUtil's decision.
    return ControllerUtil.isShowHomeButton(servletRequest, extDeviceAPI, sharpOsaN2Manager);
  }

  /**
   * Returns the URL that the 'Home' button redirects to.
   * If device functions on login is enabled and the device session is enabled, the unlock page is returned.
   */
  protected String getHomeUrl(final long deviceId) {
    // Fallback home target, built from the fixed /device-web/sharp-osa-n2 prefix and the home-app
    // controller path, with -1 passed in place of a device id.
    String sharpDefaultHomeUrl = "/device-web/sharp-osa-n2" + UrlUtil.getControllerUrl("/home-app", -1);

    // The config key is resolved per device through ConfigUtil. The device session decides the
    // target only when this flag reads true.
    if (getDeviceConfigBoolean(deviceId, ConfigUtil.getDeviceConfigKey(deviceId,
        SharpOsaN2ConfigOption.DEVICE_FUNCTIONS_ON_LOGIN, extDeviceAPI))) {
      // Gives the unlock page with returning=true only if a device session exists for this id and
      // is enabled. A missing or disabled session falls back to the default home URL.
      return sharpOsaN2Manager.getDeviceSessionByPapercutId(deviceId)
                              .filter(DeviceSession::isEnabled)
                              .map(d -> DeviceTemplatePage.UNLOCK.page + "?returning=true")
                              .orElse(sharpDefaultHomeUrl);
    }

    return sharpDefaultHomeUrl;
  }

  /**
   * Lets per-device config override the base completion timeout.
   */
  @Override
  public int getScanCompleteTimeoutSeconds(long deviceId) {
    // Base timeout, used when no config value exists and also passed to parseInteger as its
    // default.
    int defaultTimeout = super.getScanCompleteTimeoutSeconds(deviceId);

    // A configured value wins when present; for example, "45" yields 45. An absent entry returns
    // the base timeout unchanged.
    return getDeviceConfig(deviceId, ConfigUtil.getDeviceConfigKey(deviceId,
        SharpOsaN2ConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS, extDeviceAPI))
        .map(str -> ConfigUtil.parseInteger(str, defaultTimeout))
        .orElse(defaultTimeout);
  }

  /**
   * The error redirect is always cleared. The save step is skipped without error when there is no
   * device session for this id or no logged-in user session on it.
   */
  @Override
  protected void afterScanCompleted(final long papercutDeviceId) {
    // Base completion handling runs first, before the subclass-specific cleanup below.
    super.afterScanCompleted(papercutDeviceId);

    // Clear the error redirect url
    userSession.setReturnToAfterError(null);

    // Save the session data now it is done scanning
    sharpOsaN2Manager.getDeviceSessionByPapercutId(papercutDeviceId)
                     .flatMap(DeviceSession::getLoggedInUserSession)
                     .ifPresent(securityProvider::saveSessionData);
  }

}
