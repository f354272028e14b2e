package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.DetailedScanAction;
import com.brarorex.server.lang.scan.template.Field;
import com.brarorex.server.lang.scan.template.TableOptionField;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for providing an interface for a user to search for, and select, an option via a table
 * for the table options scan job settings.
 */
@Controller
@RequestMapping(
    "/konica/ioption/{deviceId}/" + ScanTableOptionController.PAGE_URI)
public class ScanTableOptionController extends AbstractController {

  private static final Logger logger =
      LoggerFactory.getLogger(ScanTableOptionController.class);

  public static final String PAGE_URI = "scanTableOption";

  public static final String PAGE_PATH = "konica/" + PAGE_URI;

  protected static final String FIELD_ID_ATTR = "fieldId";

  protected static final String TITLES_ATTR = "titles";

  protected static final String WIDTHS_ATTR = "widths";

  protected static final String ROWS_ATTR = "rows";

  protected static final String MAX_ROWS_ATTR = "maxRows";

  protected static final String SEARCH_TEXT_ATTR = "searchText";

  /**
   * Suffix for the companion job field that holds the readable text of the chosen row, for example
   * "dept_displayValue".
   */
  protected static final String DISPLAY_VALUE_SUFFIX = "_displayValue";

  private final ExtDeviceAPI extDeviceAPI;

  @Autowired
  public ScanTableOptionController(final ExtDeviceAPI extDeviceAPI) {
    this.extDeviceAPI = extDeviceAPI;
  }

  /**
   * Show the table option editor so the user select a row from the table and have that data mapped
   * to a specific field in the current scan job.
   *
   * @param deviceId the device id
   * @param model the model
   * @param locale the locale
   * @param layoutData the layout data
   * @param fieldId the field id
   * @param searchText optional search text
   * @return the table option view name
   * @throws ServiceException in case of a service error
   */
  @RequestMapping(method = RequestMethod.GET)
  public String showPage(
      @PathVariable final long deviceId,
      final Model model,
      final Locale locale,
      @ModelAttribute final LayoutData layoutData,
      @RequestParam String fieldId,
      @RequestParam(defaultValue = "") String searchText)
      throws ServiceException {

    DeviceSession deviceSession = getDeviceSession(deviceId);

    DetailedScanAction scanAction = deviceSession.getScanAction();

    // A missing scan action is treated as an illegal state, not as a user error with a message
    // page.
    if (scanAction == null) {
      // there should be a scan action in the session
      throw new IllegalStateException("no scan action has been assigned to device session");
    }

    // The field id must match one of the scan action's fields, and the first match is used. An
    // unknown id fails the request.
    Field field =
        scanAction.getAllFields().stream()
            .filter(f -> f.getId().equals(fieldId))
            .findFirst()
            .orElseThrow(
                () -> new IllegalStateException("No field with id " + fieldId + " found"));

    // Only table-option fields can be shown here. Any other field type reaches the exception
    // below.
    if (field instanceof TableOptionField tableOptionField) {
      logger.debug(
          "-- table option : deviceId '{}'  scanActionId '{}' fieldId '{}'",
          deviceId,
          scanAction.getId(),
          fieldId);

      // Back returns to scan details without storing a selection.
      layoutData.setBackTarget(getUriFactory().getScanDetailsControllerPath(deviceId));
      layoutData.setShowBackButton(true);

      model.addAttribute(FIELD_ID_ATTR, fieldId);
      model.addAttribute(TITLES_ATTR, tableOptionField.getTitles());
      model.addAttribute(WIDTHS_ATTR, tableOptionField.getWidths());
      // A fixed row limit of 50 is handed to the view.
      model.addAttribute(MAX_ROWS_ATTR, 50); // hard-coded for now.
      // The server is queried for rows whenever the search text is non-blank or the field has no
      // static rows. So a field with no static rows is queried even when no search was entered.
      model.addAttribute(SEARCH_TEXT_ATTR, searchText);

      // Only use the static options if there is no search text entered
      model.addAttribute(
          ROWS_ATTR,
          StringUtils.isNotBlank(searchText) || tableOptionField.getRows().isEmpty()
              ? extDeviceAPI.getScanActionTableOptionRows(scanAction.getId(), field.getId(), searchText)
              : tableOptionField.getRows());

      return PAGE_PATH;
    }
    throw new IllegalStateException("Field is not a table option");
  }

  /**
   * Handler for processing the submission from the user selecting an option from a table option.
   *
   * @param deviceId the device id
   * @param fieldId the field id
   * @param value the selected option value
   * @param displayValue the selected option display value
   * @return a redirect
   * @throws ServiceException in case of service error
   */
  @RequestMapping(method = RequestMethod.POST)
  public String select(
      @PathVariable final long deviceId,
      @RequestParam final String fieldId,
      @RequestParam final String value,
      @RequestParam final String displayValue)
      throws ServiceException {

    DeviceSession deviceSession = getDeviceSession(deviceId);

    // The chosen value and its display text are stored under the same field id, the text with the
    // display-value suffix, so the two stay paired.
    deviceSession.setScanJobFieldValue(fieldId, value);
    deviceSession.setScanJobFieldValue(fieldId + DISPLAY_VALUE_SUFFIX, displayValue);

    return "redirect:" + getUriFactory().getScanDetailsControllerPath(deviceId);
  }
}
