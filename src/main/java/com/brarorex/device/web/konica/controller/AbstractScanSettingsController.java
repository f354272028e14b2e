/*
 * Records two per-job prompt choices in the device session's scan job settings: whether to prompt
 * for a new document and whether to prompt for more pages. It also fills the view model for the
 * settings footer. The two POST endpoints look up the session by device id and write each choice
 * as the ENABLED or DISABLED enum name under that enum's mapping key. setFooterAttributes later
 * reads the same keys back to tick the checkboxes, and decides which footer controls to show from
 * the scan application's version and the scan action's capabilities.
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.Application;
import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.enums.PromptForMorePagesEnum;
import com.brarorex.device.web.konica.enums.PromptForNewDocEnum;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.server.lang.scan.DetailedScanAction;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Contains all the common processing for Scan Settings.
 */
public class AbstractScanSettingsController extends AbstractScanController {

  /**
   * Model attribute names read by the settings footer view; setFooterAttributes fills each of
   * them.
   */
  protected static final String ATTR_PROMPT_NEW_DOC = "newDoc";
  protected static final String ATTR_PROMPT_FOR_MORE_PAGES_CHECKED = "morePagesChecked";
  protected static final String ATTR_SHOW_MORE_PAGES = "showMorePages";

  protected static final String SCAN_SETTINGS_FORM_ATTR = "scanSettingsForm";

  protected static final String ATTR_SHOW_PHONEBOOK = "showPhonebook";
  protected static final String ATTR_SHOW_MANUAL_ENTRY = "showManualEntry";
  protected static final String ATTR_SHOW_CHECKBOXES = "showCheckboxes";
  protected static final String ATTR_SHOW_NEW_DOC = "showNewDoc";

  /**
   * Stores the enum constant's name rather than a boolean, so anything reading the scan job
   * settings sees ENABLED or DISABLED; setFooterAttributes converts it back with
   * isPromptForNewDocEnabled.
   */
  protected void setPromptForNewDocSettingValue(final DeviceSession deviceSession, final boolean promptForMore) {
    deviceSession.setScanJobSettingValue(PromptForNewDocEnum.getMappingKey(),
        promptForMore ? PromptForNewDocEnum.ENABLED.name() : PromptForNewDocEnum.DISABLED.name());
  }

  protected void setPromptForAdditionalPagesSettingValue(final DeviceSession deviceSession,
      final boolean promptForMore) {
    // Uses the same storage scheme as the new-doc prompt, under the more-pages mapping key; a
    // later call overwrites the earlier value for the session.
    deviceSession.setScanJobSettingValue(PromptForMorePagesEnum.getMappingKey(),
        promptForMore ? PromptForMorePagesEnum.ENABLED.name() : PromptForMorePagesEnum.DISABLED.name());
  }

  /**
   * Check if the scan application support separate scan capabilities configurations
   */
  protected boolean isScanAppSupportSeparateScanChange(final DeviceSession deviceSession) {
    Application application = deviceSession.getDevice().getScanApplication();
    // Because && binds tighter than ||, this reads as major > refMajor, or major >= refMajor and
    // minor >= refMinor, so the app version must be at least the reference version. With a
    // reference of 2.3, version 3.0 passes by the first test, 2.5 passes by the second, and 2.1
    // and 1.9 fail.
    return application.getVersionMajor() > OpenApiMessageSpec.ScanAppTypePaperCutSupportedVersion.INTEGRATED_SCANNING_4_9
        .getValue().getMajor()
        || application.getVersionMajor() >= OpenApiMessageSpec.ScanAppTypePaperCutSupportedVersion.INTEGRATED_SCANNING_4_9
            .getValue().getMajor()
        && application.getVersionMinor() >= OpenApiMessageSpec.ScanAppTypePaperCutSupportedVersion.INTEGRATED_SCANNING_4_9
            .getValue().getMinor();
  }

  @RequestMapping(path = "/setPromptForNewDoc", method = RequestMethod.POST)
  public ResponseEntity<Void> setPromptForNewDoc(@PathVariable final long deviceId,
      @RequestBody final boolean promptForNewDoc) throws ServiceException {
    // The request body is a bare JSON boolean; the choice is only written into the device session
    // and an empty 200 is returned.
    setPromptForNewDocSettingValue(getDeviceSession(deviceId), promptForNewDoc);
    return ResponseEntity.ok().build();
  }

  @RequestMapping(path = "/setPromptForAdditionalPages", method = RequestMethod.POST)
  public ResponseEntity<Void> setPromptForAdditionalPages(@PathVariable final long deviceId,
      @RequestBody final boolean promptForMorePages) throws ServiceException {
    // Same flow as setPromptForNewDoc, writing the more-pages choice instead.
    setPromptForAdditionalPagesSettingValue(getDeviceSession(deviceId), promptForMorePages);
    return ResponseEntity.ok().build();
  }

  /**
   * Set the model attributes used by the settings footer.
   */
  protected void setFooterAttributes(DeviceSession deviceSession, final Model model, boolean showPhonebookButtons) {
    final DetailedScanAction scanAction = deviceSession.getScanAction();
    Map<String, String> scanJobSettings = deviceSession.getScanJobSettings();

    // The more-pages checkbox is offered only when the scan app version reaches the reference
    // version checked above.
    boolean showMorePages = isScanAppSupportSeparateScanChange(deviceSession);
    boolean showNewDoc = extDeviceAPI.isNewDocSupported(scanAction.getId());

    model.addAttribute(ATTR_SHOW_MORE_PAGES, showMorePages);
    // The raw stored value, which is null if no choice was ever written, goes to the enum helper
    // to decide the checked state.
    model.addAttribute(ATTR_PROMPT_FOR_MORE_PAGES_CHECKED, PromptForMorePagesEnum
        .isPromptForMorePagesEnabled(scanJobSettings.get(PromptForMorePagesEnum.getMappingKey())));

    model.addAttribute(ATTR_SHOW_NEW_DOC, showNewDoc);
    model.addAttribute(ATTR_PROMPT_NEW_DOC,
        PromptForNewDocEnum.isPromptForNewDocEnabled(scanJobSettings.get(PromptForNewDocEnum.getMappingKey())));

    // The checkbox row is shown when at least one of the two prompts is available.
    model.addAttribute(ATTR_SHOW_CHECKBOXES, showMorePages || showNewDoc);
    // Phonebook and manual-entry buttons need both the caller's flag and support from the current
    // scan action, so passing false hides both regardless of the action.
    model.addAttribute(ATTR_SHOW_PHONEBOOK, showPhonebookButtons && scanAction.isPhonebookSupported());
    model.addAttribute(ATTR_SHOW_MANUAL_ENTRY,
        showPhonebookButtons && extDeviceAPI.isManualEntrySupported(scanAction.getId()));
  }
}
