/*
 * Scan action controller for this device family. It adds one GET mapping that redisplays the scan
 * action page with a device-busy error, and it fixes two base-class switches: the scan prompt
 * checkbox is shown and manual entry of several recipients is not offered. Everything else is done
 * by the base class through the injected scan settings and resources.
 */
package com.brarorex.device.web.fujixerox.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanActionController;
import com.brarorex.device.web.fujixerox.FujiXerox;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.DetailedScanAction;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

@FujiXeroxController
public class FujiXeroxScanActionController extends ScanActionController {

  @Autowired
  public FujiXeroxScanActionController(
      ExtDeviceAPI extDeviceAPI,
      @FujiXerox DeviceResources resources,
      @FujiXerox DeviceStyle style,
      MessageSource messageSource,
      UserSession userSession,
      EventBus eventBus,
      ScanSettings scanSettings,
      ResourceConfig resourceConfig) {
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

  // Shows the scan action page again with a device busy error when the device reports
  // too many jobs.
  @GetMapping(value = "/{deviceId}/scan-action", params = "too-many-jobs")
  public String showScanActionPageWithBusyError(
      Model model,
      Locale locale,
      @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled long deviceId,
      @RequestParam(value = "page", defaultValue = "1") int page,
      @ModelAttribute("scanAction") DetailedScanAction scanAction) {
    // This mapping is chosen only when the too-many-jobs parameter is present. It passes the
    // localized busy message as the error text to the base page builder. The page number defaults
    // to 1, and scanAction is bound from the model attribute of the same name.
    return showScanActionPage(
        model,
        locale,
        deviceId,
        getMessage("device.web.validation.scan-ticket.device-busy-error", locale),
        page,
        scanAction);
  }

  @Override
  protected boolean isShowScanPromptCheckbox() {
    // The scan prompt checkbox is always shown on these devices.
    return true;
  }

  @Override
  protected boolean isSupportsMultipleRecipientManualEntry() {
    // Manual recipient entry is limited to a single recipient on these devices.
    return false;
  }
}
