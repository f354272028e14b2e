/*
 * Serves the integrated-scanning action page for one device. A GET builds the model for one page
 * of the selected scan action's fields. Several POST handlers share the same URI and are told
 * apart by which button parameter arrives; each one first copies the submitted form into the
 * shared ScanSettings, then redirects or forwards. The scan action is resolved on every request
 * from the action id held in scanSettings, so that id must be set before any endpoint here is
 * reached. Subclasses change behaviour through the protected hooks for the prompt checkbox,
 * multi-recipient entry, the page template and pre-scan preparation.
 */
package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanActionDetailsForm;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.scan.ScanSettingsForm;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.util.FaxRecipientUtils;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.BasicScanAction;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DetailedScanAction;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.OrientationEnum;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Parent controller for processing the details of a integrated scanning action, such as its
 * settings, when to prompt the user to scan more pages, etc.
 */
public abstract class ScanActionController extends DeviceController {

  /**
   * Used by the GET and by every POST handler below; the POSTs differ only in their params
   * condition, so a request selects the handler named by its submit button.
   */
  public static final String SCAN_ACTION_MAPPING_URI = "/{deviceId}/scan-action";

  private static final String SHOW_BACK_BUTTON_ATTR = "showBackButton";

  private static final String BACK_FORM_ACTION_URL_ATTR = "backFormActionUrl";

  private static final String SCAN_ACTION_FIELDS_ATTR = "scanActionFields";

  private static final String SCAN_ACTION_FIRST_PAGE_ATTR = "isFirstPage";

  private static final String SCAN_ACTION_PAGE_TITLE_ATTR = "pageTitle";

  private static final String SCAN_ACTION_DETAILS_FORM_ATTR = "scanActionDetailsForm";

  private static final String SHOW_PHONEBOOK_ATTR = "showPhonebook";

  private static final String SHOW_MANUAL_AND_PHONEBOOK_BUTTONS_ATTR = "showManualAndPhonebookButtons";

  /**
   * Holds the state carried between requests: the selected action id, the entered job field values
   * and the force-prompt flag. Rendering reads it and every POST handler writes it.
   */
  protected final ScanSettings scanSettings;

  protected ScanActionController(
      ExtDeviceAPI extDeviceAPI, DeviceResources resources, DeviceStyle style,
      MessageSource messageSource, UserSession userSession, EventBus eventBus,
      ScanSettings scanSettings, ResourceConfig resourceConfig) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    this.scanSettings = scanSettings;
  }

  /**
   * Spring calls this before each handler in this controller, POSTs included. If no action id was
   * chosen it throws IllegalStateException instead of putting a null scanAction into the model.
   */
  @ModelAttribute("scanAction")
  public DetailedScanAction getScanAction(@PathVariable("deviceId") long deviceId) {
    return scanSettings.getScanActionId()
        .map(scanActionId -> extDeviceAPI.getIntegratedScanAction(deviceId,
            userSession.getUsername(),
            scanActionId,
            userSession.getSharedAccountId()))
        .orElseThrow(() -> new IllegalStateException("No scan action selected"));
  }

  /**
   * The page number is 1-based and defaults to 1; it is exposed as currentPage and then converted
   * to a 0-based index further down.
   */
  @GetMapping(path = SCAN_ACTION_MAPPING_URI)
  @Transactional
  public String showScanActionPage(
      Model model, Locale locale,
      @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled long deviceId,
      @RequestParam(value = "errorMessage", defaultValue = "") String errorMessage,
      @RequestParam(value = "page", defaultValue = "1") int page,
      @ModelAttribute("scanAction") DetailedScanAction scanAction) {
    model.addAttribute("currentPage", page);
    prepareModelForScanActionPage(model, locale, scanAction, errorMessage, page);
    return getPageTemplate();
  }

  protected String getPageTemplate() {
    return DeviceTemplatePage.SCAN_ACTION.page;
  }

  private void prepareModelForScanActionPage(Model model, Locale locale, DetailedScanAction scanAction,
      String errorMessage, int page) {
    // A blank or whitespace-only message is left out, so the default empty parameter adds no
    // errorMessage attribute.
    if (StringUtils.isNotBlank(errorMessage)) {
      model.addAttribute("errorMessage", errorMessage);
    }
    prepareModelForAccountSummary(model, locale);
    prepareModelForScanSettingsForm(scanAction, page, model);
    prepareModelForButtons(page, model);
    // Fax recipient attributes are built only when a subclass enables multi-recipient entry;
    // otherwise only listLayout and emptyState are set, to false.
    if (isSupportsMultipleRecipientManualEntry()) {
      FaxRecipientUtils.prepareModelForFaxAction(scanSettings.getJobFields(), model, scanAction);
    } else {
      // Safe defaults so the template still renders without fax recipient entry
      model.addAttribute("listLayout", false);
      model.addAttribute("emptyState", false);
    }

  }

  private void prepareModelForScanSettingsForm(DetailedScanAction scanAction, int page, Model model) {
    // Example: for an action with 3 field pages, page 1 gives isFirstPage true and isLastPage
    // false, while page 3 gives false and true. A page past the count sets both to false.
    model.addAttribute(SCAN_ACTION_FIRST_PAGE_ATTR, page == 1);
    model.addAttribute("isLastPage", scanAction.getFieldPageCount() == page);
    model.addAttribute("isMultiPageScanAction", scanAction.isMultiPage());
    // Converts the 1-based request page to a 0-based index. If no such page exists the Optional is
    // empty, and pageTitle and scanActionFields are left out of the model.
    scanAction.getPage(
        page - 1)
        .ifPresent(fieldsPage -> {
          model.addAttribute(SCAN_ACTION_PAGE_TITLE_ATTR, fieldsPage.getTitle());
          model.addAttribute(SCAN_ACTION_FIELDS_ATTR, fieldsPage.getFields());
        });

    // The form is seeded from the stored job fields and prompt flag, so values survive moving
    // between field pages and the settings, phonebook and manual-entry screens.
    ScanActionDetailsForm form = new ScanActionDetailsForm(scanSettings.getJobFields());
    form.setPromptForMorePages(scanSettings.isForceScanPrompt());
    model.addAttribute(SCAN_ACTION_DETAILS_FORM_ATTR, form);
    model.addAttribute("showScanPromptCheckbox", isShowScanPromptCheckbox());
    // Both flags need subclass support and device API support for this action. With the default
    // hook returning false, the && short-circuits and the device API is never called.
    model.addAttribute(SHOW_PHONEBOOK_ATTR,
        isSupportsMultipleRecipientManualEntry() && extDeviceAPI.isPhonebookSupported(
            scanAction.getId()));
    model.addAttribute(SHOW_MANUAL_AND_PHONEBOOK_BUTTONS_ATTR,
        isSupportsMultipleRecipientManualEntry() && extDeviceAPI.isManualEntrySupported(
            scanAction.getId()));
    // Example: page 2 of a multi-page action sends Back to scan-action. Page 1, or any page of a
    // single-page action, sends it to scan-list.
    model.addAttribute(BACK_FORM_ACTION_URL_ATTR, scanAction.isMultiPage() && page > 1 ? "scan-action" :
        "scan-list");
    // The form starts from the current settings and then gets the paper sizes this action offers,
    // found under the PaperSizeEnum mapping key.
    ScanSettingsForm scanSettingsForm = new ScanSettingsForm();
    scanSettingsForm.merge(scanSettings);
    scanSettingsForm.addPaperSizes(scanAction.getSettingsOptions().get(PaperSizeEnum.getMappingKey()));
    model.addAttribute("scanSettingsForm", scanSettingsForm);

    // Each label is looked up by its enum's mapping key; a key the action does not supply puts a
    // null value into that attribute.
    Map<String, String> labels = scanAction.getSettingsLabels();
    model.addAttribute("scanSettingsDuplex", labels.get(DuplexModeEnum.getMappingKey()));
    model.addAttribute("scanSettingsOrientation", labels.get(OrientationEnum.getMappingKey()));
    model.addAttribute("scanSettingsPaperSize", labels.get(PaperSizeEnum.getMappingKey()));
    model.addAttribute("scanSettingsFileType", labels.get(FileTypeEnum.getMappingKey()));
    model.addAttribute("scanSettingsDpi", labels.get(DPIEnum.getMappingKey()));
    model.addAttribute("scanSettingsColor", labels.get(ColorModeEnum.getMappingKey()));
  }

  private void prepareModelForButtons(int page, Model model) {
    boolean showBackButton = page > 1;
    // On the first page, only show the back button if there is another action to go back to
    if(!showBackButton) {
      // List the device's available scan actions
      List<BasicScanAction> scanActions = extDeviceAPI
        .getIntegratedScanActions(
          userSession.getDeviceId(),
          userSession.getUsername(),
          userSession.getSharedAccountId());
      // See if more than one action is available and enabled
      long enabledActionCount = scanActions.stream()
                      .filter(BasicScanAction::isEnabled)
                      .count();
      // Example: three actions with two enabled give a count of 2, so Back is shown; with only one
      // enabled the count is 1 and Back is hidden. The device id comes from the user session, not
      // the path.
      showBackButton = enabledActionCount > 1;
    }
    model.addAttribute(SHOW_BACK_BUTTON_ATTR, showBackButton);
    // Both inherited checks must pass before the template gets the account confirmation flag.
    model.addAttribute("accountConfirmationEnabled", isScanTrackingEnabled()
        && isShowAccountConfirmation(false, null));
  }

  /**
   * The form is saved before leaving, so entries are kept, and the current page goes along as a
   * query parameter so the user can come back to the same field page.
   */
  @PostMapping(path = SCAN_ACTION_MAPPING_URI, params = "settings")
  public String openScanSettings(
      @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled long deviceId,
      @ModelAttribute(SCAN_ACTION_DETAILS_FORM_ATTR) ScanActionDetailsForm scanActionDetailsForm,
      @RequestParam(value = "page", defaultValue = "1") int page,
      RedirectAttributes redirectAttributes
  ) {
    populateScanSettings(scanActionDetailsForm);
    redirectAttributes.addAttribute("page", page);
    return "redirect:scan-settings";
  }

  /**
   * Same save-then-redirect steps as the settings handler, aimed at the phonebook screen.
   */
  @PostMapping(path = SCAN_ACTION_MAPPING_URI, params = "phonebook")
  public String openPhonebook(
      @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled long deviceId,
      @ModelAttribute(SCAN_ACTION_DETAILS_FORM_ATTR) ScanActionDetailsForm scanActionDetailsForm,
      @RequestParam(value = "page", defaultValue = "1") int page,
      RedirectAttributes redirectAttributes
  ) {
    populateScanSettings(scanActionDetailsForm);
    redirectAttributes.addAttribute("page", page);
    return "redirect:scan-phonebook";
  }

  /**
   * Same save-then-redirect steps, aimed at the manual recipient entry screen.
   */
  @PostMapping(path = SCAN_ACTION_MAPPING_URI, params = "manual-entry")
  public String openManualEntry(
      @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled long deviceId,
      @ModelAttribute(SCAN_ACTION_DETAILS_FORM_ATTR) ScanActionDetailsForm scanActionDetailsForm,
      @RequestParam(value = "page", defaultValue = "1") int page,
      RedirectAttributes redirectAttributes
  ) {
    populateScanSettings(scanActionDetailsForm);
    redirectAttributes.addAttribute("page", page);
    return "redirect:scan-manual-entry";
  }

  @PostMapping(path = SCAN_ACTION_MAPPING_URI, params = "start")
  public String startScan(
      @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled long deviceId,
      @ModelAttribute(SCAN_ACTION_DETAILS_FORM_ATTR) ScanActionDetailsForm scanActionDetailsForm
  ) {
    populateScanSettings(scanActionDetailsForm);
    // Runs after the settings are saved, so a subclass hook sees the values just submitted.
    beforeScanStarted();
    // Forward rather than redirect so the current request is passed on to scan-start
    return "forward:scan-start";
  }

  @PostMapping(path = SCAN_ACTION_MAPPING_URI, params = "next")
  public String nextPage(
      @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled long deviceId,
      @ModelAttribute(SCAN_ACTION_DETAILS_FORM_ATTR) ScanActionDetailsForm scanActionDetailsForm,
      @RequestParam(value = "page", defaultValue = "1") int page,
      RedirectAttributes redirectAttributes
  ) {
    // There is no upper bound check here; a page past the last one renders without title or
    // fields.
    redirectAttributes.addAttribute("page", page + 1);
    populateScanSettings(scanActionDetailsForm);
    return "redirect:scan-action";
  }

  @PostMapping(path = SCAN_ACTION_MAPPING_URI, params = "delete")
  public String delete(
      @PathVariable long deviceId,
      @RequestParam String delete,
      @ModelAttribute(SCAN_ACTION_DETAILS_FORM_ATTR) ScanActionDetailsForm scanActionDetailsForm,
      @RequestParam(value = "page", defaultValue = "1") int page,
      RedirectAttributes redirectAttributes
  ) {
    // The form is saved first and the recipient is then removed from the saved fields. In the
    // reverse order, the form's fields would overwrite the deletion. The delete value is the
    // recipient's index, and Integer.parseInt throws NumberFormatException if it is not numeric.
    populateScanSettings(scanActionDetailsForm);
    Map<String, String> newFields =
        FaxRecipientUtils.deleteRecipientFromJobFields(scanSettings.getJobFields(),
            Integer.parseInt(delete));
    scanSettings.setJobFieldValues(newFields);
    redirectAttributes.addAttribute("page", page);
    return "redirect:scan-action";
  }

  /**
   * Hook for subclasses; false by default, which hides the scan prompt checkbox.
   */
  protected boolean isShowScanPromptCheckbox() {
    return false;
  }

  /**
   * Hook for subclasses; false by default, which turns off phonebook, manual entry and fax
   * recipient model setup.
   */
  protected boolean isSupportsMultipleRecipientManualEntry() {
    return false;
  }

  protected void beforeScanStarted() {
    // Nothing to do here by default. Sub-classes can override this method to do any last minute preparation right
    // before the scan is started.
  }

  /**
   * Replaces the stored job field values with the form's whole field map, and replaces the prompt
   * flag as well.
   */
  private void populateScanSettings(ScanActionDetailsForm scanActionDetailsForm) {
    scanSettings.setJobFieldValues(scanActionDetailsForm.getFields());
    scanSettings.setForceScanPrompt(scanActionDetailsForm.isPromptForMorePages());
  }
}
