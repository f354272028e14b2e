/*
 * Scan list controller for this device family. selectById delegates to the base class and then
 * replaces an automatic paper size in the shared scan settings with a concrete default. Account
 * selection is never bypassed, and leaving for a locked step routes through the unlock view, which
 * returns to the scan list afterwards. Whether the scan prompt checkbox starts checked comes from
 * a device-specific config option.
 */
package com.brarorex.device.web.fujixerox.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanListController;
import com.brarorex.device.web.fujixerox.FujiXerox;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.fx.FujiXeroxConfigOption;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

@FujiXeroxController
public class FujiXeroxScanListController extends ScanListController {

  /**
   * Relative target kept in the user session; the returning flag is part of the URL the unlock
   * flow sends the user back to.
   */
  public static final String RETURN_TO_SCAN_LIST = "scan-list?returning=true";

  @Autowired
  public FujiXeroxScanListController(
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

  @Override
  public String selectById(
      @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled long deviceId,
      @RequestParam("scan-action-id") long scanActionId) {
    // The base call runs first so its selection has filled scanSettings before the paper size is
    // checked.
    String result = super.selectById(deviceId, scanActionId);

    // Ensure final step of the scan ticket has a computed value of an actual common size value, not
    // automatic.
    if (scanSettings != null
        && scanSettings.getPaperSize() != null
        && scanSettings.getPaperSize().isAutoPaperSize()) {
      // The default size comes from the JVM default locale, not the request locale. Any
      // non-automatic size chosen earlier is left as it is.
      scanSettings.setPaperSize(PaperSizeEnum.getScanJobCommonSizesDefaultValue(Locale.getDefault()));
    }
    return result;
  }

  @Override
  protected boolean bypassAccountSelection(boolean isScanTrackingEnabled) {
    // The isScanTrackingEnabled flag is ignored, so the account step is always offered.
    return false;
  }

  @Override
  protected String getReturnToPage() {
    // The return target must be stored before the unlock view is returned, because unlock reads it
    // from the session afterwards.
    userSession.setReturnToAfterUnlock(RETURN_TO_SCAN_LIST);
    return "unlock";
  }

  @Override
  protected boolean isPromptForScanEnabledByDefault(long deviceId) {
    // The key comes from the device-specific scan-prompt option rather than a common option.
    return getDeviceConfigBoolean(
        deviceId, FujiXeroxConfigOption.FX_SCAN_PROMPT_CHECKBOX_CHECKED.getDeviceConfigKey());
  }
}
