/*
 * Print release controller for this device family. It keeps all of the base class's behaviour
 * except the show-cost decision, which reads a device config key worked out for the specific
 * device.
 */
package com.brarorex.device.web.fujixerox.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.PrintReleaseController;
import com.brarorex.device.web.fujixerox.FujiXerox;
import com.brarorex.device.web.fujixerox.resource.FujiXeroxDeviceResources;
import com.brarorex.device.web.fujixerox.util.FujiXeroxUtils;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@FujiXeroxController
public class FujiXeroxPrintReleaseController extends PrintReleaseController {

  /**
   * Used only to turn the common release-show-cost option into this device's config key.
   */
  private final FujiXeroxUtils fujiXeroxUtils;

  @Autowired
  public FujiXeroxPrintReleaseController(
      ExtDeviceAPI extDeviceAPI,
      ExtDeviceReleaseAPI extDeviceReleaseAPI,
      FujiXeroxDeviceResources resources,
      @FujiXerox DeviceStyle style,
      MessageSource messageSource,
      UserSession userSession,
      EventBus eventBus,
      ResourceConfig resourceConfig,
      FujiXeroxUtils fujiXeroxUtils) {
    super(
        extDeviceAPI,
        extDeviceReleaseAPI,
        resources,
        style,
        messageSource,
        userSession,
        eventBus,
        resourceConfig);
    this.fujiXeroxUtils = fujiXeroxUtils;
  }

  @Override
  protected boolean isShowCost(long deviceId) {
    // The key is resolved per device from RELEASE_SHOW_COST and then read as a boolean by the base
    // class's getDeviceConfigBoolean, so devices can store the setting under different keys.
    return getDeviceConfigBoolean(
        deviceId,
        fujiXeroxUtils.getDeviceConfigKey(deviceId, CommonConfigOption.RELEASE_SHOW_COST));
  }
}
