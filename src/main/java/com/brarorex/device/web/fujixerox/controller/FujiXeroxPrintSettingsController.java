/*
 * Print settings controller for this device family. It is identical to the base class except that
 * the show-cost flag comes from a per-device config key resolved by the utils helper.
 */
package com.brarorex.device.web.fujixerox.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.PrintSettingsController;
import com.brarorex.device.web.fujixerox.FujiXerox;
import com.brarorex.device.web.fujixerox.util.FujiXeroxUtils;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@FujiXeroxController
public class FujiXeroxPrintSettingsController extends PrintSettingsController {

  /**
   * Needed only to map the common show-cost option to this device's key.
   */
  private final FujiXeroxUtils fujiXeroxUtils;

  @Autowired
  public FujiXeroxPrintSettingsController(
      ExtDeviceAPI extDeviceAPI,
      ExtDeviceReleaseAPI extDeviceReleaseAPI,
      @FujiXerox DeviceResources resources,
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
    // This uses the same RELEASE_SHOW_COST option and key lookup as print release, so one device
    // setting controls cost display on both pages.
    return getDeviceConfigBoolean(
        deviceId,
        fujiXeroxUtils.getDeviceConfigKey(deviceId, CommonConfigOption.RELEASE_SHOW_COST));
  }
}
