/*
 * Manual recipient entry controller for scan jobs on this device family. It adds no behaviour of
 * its own; it only supplies the device-qualified resources and style beans to the base controller.
 */
package com.brarorex.device.web.fujixerox.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanManualEntryController;
import com.brarorex.device.web.fujixerox.FujiXerox;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@FujiXeroxController
public class FujiXeroxScanManualEntryController extends ScanManualEntryController {

  @Autowired
  public FujiXeroxScanManualEntryController(
      ExtDeviceAPI extDeviceAPI,
      @FujiXerox DeviceResources resources,
      @FujiXerox DeviceStyle style,
      MessageSource messageSource,
      UserSession userSession,
      EventBus eventBus,
      ScanSettings scanSettings,
      ResourceConfig resourceConfig) {
    // All arguments are passed through unchanged, and nothing is stored on this subclass.
    super(
        extDeviceAPI,
        resources,
        style,
        messageSource,
        userSession,
        eventBus,
        scanSettings,
        resourceConfig);
  }
}
