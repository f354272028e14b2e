/*
 * Serves the per-job scan settings page for a device session. A GET fills the model with six
 * settings (duplex, orientation, paper size, file type, DPI, colour), giving each its current
 * value, its label and, where the action lets the user change it, a capped list of choices. Each
 * POST binds a fresh ScanSettingsForm and writes every non-null choice into the session's scan job
 * settings through updateScanSettings. It then redirects according to which button parameter came
 * with the request. The session must already hold a scan action before the page is shown. Current
 * values are read from and written to the same session map, keyed by each enum's mapping key.
 */
package com.brarorex.device.web.konica.controller;

import biz.papercut.pcng.util.tuple.Pair;

import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.model.ScanSettingsForm;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DetailedScanAction;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.OrientationEnum;
import com.brarorex.server.lang.scan.ScanActionSettings;
import com.brarorex.server.lang.scan.SingleFileEnum;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The deviceId path segment is shared by every handler here and picks the device session that each
 * request reads and updates.
 */
@Controller
@RequestMapping(
    "/konica/ioption/{deviceId}/" + ScanSettingsController.PAGE_URI)
public class ScanSettingsController extends AbstractScanSettingsController {

  private static final Logger logger =
      LoggerFactory.getLogger(ScanSettingsController.class);

  /**
   * Last segment of the class-level mapping; together with the device id it forms the URL that
   * every handler in this controller answers on.
   */
  public static final String PAGE_URI = "scanSettings";

  /**
   * View name that setup returns once the model has been filled.
   */
  public static final String PAGE_PATH = "konica/scanSettings";

  /**
   * Each SETTING_ name serves twice: on its own as the model attribute holding the setting's label
   * (see addOption), and with PREFIX_SELECTED in front as the attribute holding its current value.
   */
  protected static final String SETTING_DUPLEX = "duplexMode";

  /**
   * Each MAX_ constant caps how many options addOption puts in the model for its setting; entries
   * past the cap are dropped, keeping the action's list order.
   */
  protected static final int MAX_DUPLEX_MODES = 2;

  /**
   * Each _OPTIONS_ATTR names the model attribute for a setting's option list, which is added only
   * when that setting is editable and the action lists options for it.
   */
  protected static final String DUPLEX_OPTIONS_ATTR = "duplexOptions";

  protected static final String SETTING_ORIENTATION = "orientationMode";

  protected static final int MAX_ORIENTATION_MODES = 2;

  protected static final String ORIENTATION_OPTIONS_ATTR = "orientationOptions";

  protected static final String SETTING_PAPER_SIZE = "paperSize";

  protected static final int MAX_PAPER_SIZES = 3;

  protected static final String PAPER_SIZE_OPTIONS_ATTR = "paperSizeOptions";

  protected static final String SETTING_FILE_TYPE = "fileType";

  protected static final int MAX_FILE_TYPES = 3;

  protected static final String FILE_TYPE_OPTIONS_ATTR = "fileTypeOptions";

  protected static final String SETTING_DPI = "dpiMode";

  protected static final int MAX_DPI_MODES = 4;

  protected static final String DPI_OPTIONS_ATTR = "dpiOptions";

  protected static final String SETTING_COLOR = "colorMode";

  protected static final int MAX_COLOR_MODES = 3;

  protected static final String COLOR_OPTIONS_ATTR = "colorOptions";

  /**
   * Prefix for the attributes that carry current values, so the DPI value lands under
   * selected_dpiMode while the DPI label stays under dpiMode.
   */
  private static final String PREFIX_SELECTED = "selected_";

  private final MessageSource messageSource;

  @Autowired
  public ScanSettingsController(
      ExtDeviceAPI extDeviceAPI, MessageSource messageSource) {
    this.messageSource = messageSource;
  }

  /**
   * Setup the scan settings controller with options
   *
   * @param deviceId the device id
   * @return the model view
   */
  @SuppressWarnings("unchecked")
  @RequestMapping(method = RequestMethod.GET)
  public String setup(
      @PathVariable final long deviceId,
      final Model model,
      final Locale locale,
      @ModelAttribute final LayoutData layoutData)
      throws ServiceException {
    logger.debug("Setting up scan details page.");

    // Verify there is a scan action on the session
    DeviceSession deviceSession = getDeviceSession(deviceId);
    // The scan action was stored on the session before this page is reached; without it there are
    // no labels, options or editability flags to show.
    DetailedScanAction scanAction = deviceSession.getScanAction();
    if (scanAction == null) {
      logger.error("No session scan action options on session {}", deviceSession);
      // Logs the session and returns null instead of the view name, leaving the model unfilled.
      return null;
    }

    model.addAttribute("actionName", scanAction.getLabel());

    // get selected values
    Map<String, String> scanJobSettings = deviceSession.getScanJobSettings();
    // The session map holds each setting as an enum name under the enum's mapping key, in the same
    // form updateScanSettings writes; getEnum turns that string back into an enum value.
    model.addAttribute(
        PREFIX_SELECTED + SETTING_DUPLEX,
        DuplexModeEnum.getEnum(scanJobSettings.get(DuplexModeEnum.getMappingKey())));
    model.addAttribute(
        PREFIX_SELECTED + SETTING_ORIENTATION,
        OrientationEnum.getEnum(scanJobSettings.get(OrientationEnum.getMappingKey())));
    model.addAttribute(
        PREFIX_SELECTED + SETTING_PAPER_SIZE,
        PaperSizeEnum.getEnum(scanJobSettings.get(PaperSizeEnum.getMappingKey())));
    model.addAttribute(
        PREFIX_SELECTED + SETTING_FILE_TYPE,
        FileTypeEnum.getEnum(scanJobSettings.get(FileTypeEnum.getMappingKey())));
    model.addAttribute(
        PREFIX_SELECTED + SETTING_DPI,
        DPIEnum.getEnum(scanJobSettings.get(DPIEnum.getMappingKey())));
    model.addAttribute(
        PREFIX_SELECTED + SETTING_COLOR,
        ColorModeEnum.getEnum(scanJobSettings.get(ColorModeEnum.getMappingKey())));

    setFooterAttributes(deviceSession, model, false);

    // For each setting the action settings hold a pair whose get1 value is passed to addOption as
    // the editable flag; the options map lists the choices per mapping key, and the labels map
    // holds the display names.
    ScanActionSettings scanActionSettings = scanAction.getSettings();
    Map<String, List<Pair<? extends org.apache.commons.lang.enums.Enum, String>>>
        settingsOptions = scanAction.getSettingsOptions();
    Map<String, String> settingsLabels = scanAction.getSettingsLabels();

    addOption(
        model,
        DuplexModeEnum.getMappingKey(),
        SETTING_DUPLEX,
        DUPLEX_OPTIONS_ATTR,
        settingsLabels,
        scanActionSettings.getDuplexMode().get1(),
        settingsOptions,
        MAX_DUPLEX_MODES);

    addOption(
        model,
        OrientationEnum.getMappingKey(),
        SETTING_ORIENTATION,
        ORIENTATION_OPTIONS_ATTR,
        settingsLabels,
        scanActionSettings.getOrientation().get1(),
        settingsOptions,
        MAX_ORIENTATION_MODES);

    addOption(
        model,
        PaperSizeEnum.getMappingKey(),
        SETTING_PAPER_SIZE,
        PAPER_SIZE_OPTIONS_ATTR,
        settingsLabels,
        scanActionSettings.getPaperSize().get1(),
        settingsOptions,
        MAX_PAPER_SIZES);

    addOption(
        model,
        FileTypeEnum.getMappingKey(),
        SETTING_FILE_TYPE,
        FILE_TYPE_OPTIONS_ATTR,
        settingsLabels,
        scanActionSettings.getFileType().get1(),
        settingsOptions,
        MAX_FILE_TYPES);

    // Example: if the action offers five DPI choices and the DPI pair is editable, dpiOptions
    // receives the first four; if it is not editable, only the dpiMode label is added.
    addOption(
        model,
        DPIEnum.getMappingKey(),
        SETTING_DPI,
        DPI_OPTIONS_ATTR,
        settingsLabels,
        scanActionSettings.getDPI().get1(),
        settingsOptions,
        MAX_DPI_MODES);

    addOption(
        model,
        ColorModeEnum.getMappingKey(),
        SETTING_COLOR,
        COLOR_OPTIONS_ATTR,
        settingsLabels,
        scanActionSettings.getColorMode().get1(),
        settingsOptions,
        MAX_COLOR_MODES);

    // Reads the device config flag on each page build, defaulting to false, so the logout button
    // is shown only when the key is set to true.
    if (getDeviceSession(deviceId)
        .getDeviceConfigBoolean(
            "ext-device.konica-minolta.enable.screen-logout-button", false)) {
      layoutData.setShowLogoutButton(true);
    }

    return PAGE_PATH;
  }

  /**
   * Spring calls this before every handler in the controller, so each POST binds onto a new empty
   * form; any field the request omits stays null and updateScanSettings skips it.
   */
  @ModelAttribute("scanSettingsForm")
  public ScanSettingsForm getScanSettingsForm() {
    return new ScanSettingsForm();
  }

  /**
   * Copies each non-null form choice into the session as the enum's name under its mapping key and
   * leaves the other settings untouched. All three POST handlers run this before redirecting, so
   * choices are kept whichever button was pressed.
   */
  public void updateScanSettings(final long deviceId, final ScanSettingsForm form)
      throws ServiceException {
    DeviceSession deviceSession = getDeviceSession(deviceId);

    if (form.getDuplexMode() != null) {
      String duplex = form.getDuplexMode().getName();
      logger.debug("Configuring scan job duplex mode to {}", duplex);
      deviceSession.setScanJobSettingValue(DuplexModeEnum.getMappingKey(), duplex);
    }

    if (form.getOrientation() != null) {
      String orientation = form.getOrientation().getName();
      logger.debug("Configuring scan job orientation to: {}", orientation);
      deviceSession.setScanJobSettingValue(OrientationEnum.getMappingKey(), orientation);
    }

    if (form.getPaperSize() != null) {
      String paperSize = form.getPaperSize().getName();
      logger.debug("Configuring scan job paper size to: {}", paperSize);
      deviceSession.setScanJobSettingValue(PaperSizeEnum.getMappingKey(), paperSize);
    }

    if (form.getFileType() != null) {
      String fileType = form.getFileType().getName();
      logger.debug("Configuring scan job file type to: {}", fileType);
      deviceSession.setScanJobSettingValue(FileTypeEnum.getMappingKey(), fileType);
      // When the session merges scanned documents on the server for the chosen file type, the
      // single-file setting takes the enum name from get0 of the action's keep-single-file pair.
      // Otherwise the key is removed so that an earlier value does not stay behind.
      if (deviceSession.isMergeScannedDocumentsOnServer(form.getFileType())) {
        deviceSession.setScanJobSettingValue(
            SingleFileEnum.getMappingKey(),
            deviceSession.getScanAction().getSettings().getKeepSingleFile().get0().getName());
      } else {
        deviceSession.removeScanJobSetting(SingleFileEnum.getMappingKey());
      }
    }

    if (form.getDpi() != null) {
      String dpiMode = form.getDpi().getName();
      logger.debug("Configuring scan job DPI to: {}", dpiMode);
      deviceSession.setScanJobSettingValue(DPIEnum.getMappingKey(), dpiMode);
    }

    if (form.getColorMode() != null) {
      String colorMode = form.getColorMode().getName();
      logger.debug("Configuring scan job color mode to: {}", colorMode);
      deviceSession.setScanJobSettingValue(ColorModeEnum.getMappingKey(), colorMode);
    }
  }

  /**
   * Spring prefers mappings that carry param conditions. A POST with back lands here, one with
   * start but no back goes to startScan, and any other POST goes to updateEachJobSetting.
   */
  @RequestMapping(
      params = {"back"},
      method = RequestMethod.POST)
  public String back(
      @PathVariable("deviceId") final long deviceId,
      @ModelAttribute("scanSettingsForm") final ScanSettingsForm form)
      throws ServiceException {
    updateScanSettings(deviceId, form);
    return "redirect:" + getUriFactory().getScanDetailsControllerPath(deviceId);
  }

  /**
   * Stores the choices and redirects to this same page, so a plain submit without back or start
   * re-renders it with the new values.
   */
  @RequestMapping(method = RequestMethod.POST)
  public String updateEachJobSetting(
      @PathVariable("deviceId") final long deviceId,
      @ModelAttribute("scanSettingsForm") final ScanSettingsForm form)
      throws ServiceException {
    updateScanSettings(deviceId, form);
    return "redirect:" + getUriFactory().getScanSettingsControllerPath(deviceId);
  }

  /**
   * The !back condition sends a request that carries both back and start to the back handler
   * rather than starting the scan.
   */
  @RequestMapping(
      params = {"!back", "start"},
      method = RequestMethod.POST)
  public String startScan(
      @PathVariable("deviceId") final long deviceId,
      @ModelAttribute("scanSettingsForm") final ScanSettingsForm form)
      throws ServiceException {
    // Redirects to the scan progress page only after the chosen settings are stored in the
    // session.
    updateScanSettings(deviceId, form);
    return "redirect:" + getUriFactory().getScanProgressControllerPath(deviceId);
  }

  /**
   * Always adds the setting's label, taken from labels by mapping key, under labelAttr. The option
   * list is added under optionsAttr only when the setting is editable and the action has options
   * for that key.
   */
  private void addOption(
      final Model model,
      final String mappingKey,
      final String labelAttr,
      final String optionsAttr,
      final Map<String, String> labels,
      final boolean editable,
      final Map<String, List<Pair<? extends org.apache.commons.lang.enums.Enum, String>>> options,
      final int maxOptions) {
    model.addAttribute(labelAttr, labels.get(mappingKey));

    List<Pair<? extends org.apache.commons.lang.enums.Enum, String>> fieldOptions =
        options.get(mappingKey);
    if (editable && fieldOptions != null) {
      @SuppressWarnings("rawtypes")
      List<? extends org.apache.commons.lang.enums.Enum> optionList =
          fieldOptions.stream().limit(maxOptions).map(Pair::get0).collect(Collectors.toList());
      model.addAttribute(optionsAttr, optionList);
    }
  }
}
