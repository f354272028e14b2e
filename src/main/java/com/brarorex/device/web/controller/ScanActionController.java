/*
 * Drives the scan action page, a form of fields for the integrated scan action selected in the
 * shared ScanSettings, split into one or more numbered pages. Before every request, getScanAction
 * loads that action from the device API. The GET handler turns the action plus the values already
 * held in ScanSettings into model attributes. Each POST handler, chosen by which button parameter
 * the form sent, first copies the submitted values back into ScanSettings and then redirects or
 * forwards to the next screen. A later GET can therefore rebuild the form with what the user
 * typed. Subclasses switch optional features on through the protected hook methods.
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
import com.brarorex.server.lang.scan.template.Field;
import com.brarorex.server.lang.scan.template.TableOptionField;

import java.util.HashMap;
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
 * Subclasses change behaviour only by overriding getPageTemplate, isShowScanPromptCheckbox,
 * isSupportsMultipleRecipientManualEntry and beforeScanStarted; the request handling itself lives
 * here.
 */
public abstract class ScanActionController extends DeviceController {

    /**
     * Shared by the GET page and every POST handler below; Spring picks the POST handler whose
     * params condition matches the button name sent with the form.
     */
    public static final String SCAN_ACTION_MAPPING_URI =
            "/{deviceId}/scan-action";

    private static final String SHOW_BACK_BUTTON_ATTR = "showBackButton";
    private static final String BACK_FORM_ACTION_URL_ATTR = "backFormActionUrl";
    private static final String SCAN_ACTION_FIELDS_ATTR =
        "scanActionFields";
    private static final String SCAN_ACTION_FIRST_PAGE_ATTR = "isFirstPage";
    private static final String SCAN_ACTION_PAGE_TITLE_ATTR = "pageTitle";
    private static final String SCAN_ACTION_DETAILS_FORM_ATTR =
        "scanActionDetailsForm";
    private static final String SHOW_PHONEBOOK_ATTR =
        "showPhonebook";
    private static final String SHOW_MANUAL_AND_PHONEBOOK_BUTTONS_ATTR =
        "showManualAndPhonebookButtons";

    /**
     * Holds the selected scan action id, the entered job field values and the prompt flag between
     * requests; handlers here both read and overwrite it.
     */
    protected final ScanSettings scanSettings;

    protected ScanActionController(
        final ExtDeviceAPI extDeviceAPI,
        final DeviceResources resources,
        final DeviceStyle style,
        final MessageSource messageSource,
        final UserSession userSession,
        final EventBus eventBus,
        final ScanSettings scanSettings,
        final ResourceConfig resourceConfig) {

        super(extDeviceAPI, resources, style, messageSource, userSession,
            eventBus, resourceConfig);

        this.scanSettings = scanSettings;
    }

    /**
     * Spring runs this before every handler in this controller, POSTs included, so each request
     * fetches the action again; with no action id in ScanSettings it throws IllegalStateException
     * instead of rendering.
     */
    @ModelAttribute(value = "scanAction")
    public DetailedScanAction getScanAction(
        @PathVariable("deviceId") final long deviceId) {

        return scanSettings.getScanActionId()
            .map(scanActionId ->
                extDeviceAPI.getIntegratedScanAction(deviceId,
                    userSession.getUsername(), scanActionId,
                    userSession.getSharedAccountId()))
            .orElseThrow(() ->
                new IllegalStateException("No scan action selected"));
    }

    /**
     * Page numbers are 1-based and default to 1; the page value is echoed as currentPage, and the
     * rest of the model is built by prepareModelForScanActionPage.
     */
    @GetMapping(path = SCAN_ACTION_MAPPING_URI)
    @Transactional
    public String showScanActionPage(
        final Model model,
        final Locale locale,
        @PathVariable("deviceId")
        @DeviceId
        @IntegratedScanningEnabled
        final long deviceId,
        @RequestParam(value = "errorMessage", defaultValue = "")
        String errorMessage,
        @RequestParam(value = "page", defaultValue = "1")
        final int page,
        @ModelAttribute(value = "scanAction")
        final DetailedScanAction scanAction) {

        model.addAttribute("currentPage", page);

        prepareModelForScanActionPage(model, locale, scanAction, errorMessage,
            page);

        return getPageTemplate();
    }

    /**
     * Override to render a different template with the same model.
     */
    protected String getPageTemplate() {
        return DeviceTemplatePage.SCAN_ACTION.page;
    }

    /**
     * Builds the full model in a fixed sequence: optional error, account summary, form and
     * settings, buttons, then either the fax-recipient model or its two default flags.
     */
    private void prepareModelForScanActionPage(
        final Model model,
        final Locale locale,
        final DetailedScanAction scanAction,
        final String errorMessage,
        final int page) {

        // A blank or missing errorMessage adds no attribute at all, so the template sees it as
        // absent rather than empty.
        if (StringUtils.isNotBlank(errorMessage)) {
            model.addAttribute("errorMessage", errorMessage);
        }

        prepareModelForAccountSummary(model, locale);

        prepareModelForScanSettingsForm(scanAction, page, model);

        prepareModelForButtons(page, model);

        // Only subclasses that return true from isSupportsMultipleRecipientManualEntry get the
        // recipient list model; with the default false the template still receives listLayout and
        // emptyState, both set to false.
        if (isSupportsMultipleRecipientManualEntry()) {
            FaxRecipientUtils.prepareModelForFaxAction(
                scanSettings.getJobFields(), model, scanAction);
        } else {
            model.addAttribute("listLayout", false);
            model.addAttribute("emptyState", false);
        }
    }

    private void prepareModelForScanSettingsForm(
        final DetailedScanAction scanAction,
        final int page,
        final Model model) {

        // Example: an action with 3 field pages viewed at page 3 gives isFirstPage false and
        // isLastPage true; a single-page action at page 1 gives both true.
        model.addAttribute(SCAN_ACTION_FIRST_PAGE_ATTR, page == 1);
        model.addAttribute("isLastPage",
            scanAction.getFieldPageCount() == page);

        model.addAttribute("isMultiPageScanAction",
            scanAction.isMultiPage());

        // getPage takes a 0-based index, so page 2 maps to index 1; with no such page, the title
        // and fields attributes are left out.
        scanAction.getPage(page - 1)
            .ifPresent(fieldsPage -> {
                model.addAttribute(SCAN_ACTION_PAGE_TITLE_ATTR,
                    fieldsPage.getTitle());
                model.addAttribute(SCAN_ACTION_FIELDS_ATTR,
                    fieldsPage.getFields());
            });

        // Works on a copy so the display-value substitutions below never reach the map held by
        // ScanSettings.
        final Map<String, String> jobFields = new HashMap<>(scanSettings.getJobFields());

        // For each table option field, the form shows a display value instead of the stored one:
        // if the job fields hold "<id>_displayValue" that value is used, otherwise the field's own
        // display value. Example: {"dept":"42","dept_displayValue":"Sales"} gives the form "dept"
        // = "Sales".
        for (Field field : scanAction.getAllFields()) {
            if (field instanceof TableOptionField) {
                jobFields.put(field.getId(),
                    jobFields.get(field.getId() + "_displayValue") != null
                        ? jobFields.get(field.getId() + "_displayValue")
                        : ((TableOptionField) field).getDisplayValue());
            }
        }

        final ScanActionDetailsForm form = new ScanActionDetailsForm(jobFields);
        // Restores the checkbox state saved by populateScanSettings on an earlier POST.
        form.setPromptForMorePages(scanSettings.isForceScanPrompt());

        model.addAttribute(SCAN_ACTION_DETAILS_FORM_ATTR, form);
        model.addAttribute("showScanPromptCheckbox",
            isShowScanPromptCheckbox());
        // The phonebook and the manual-entry buttons each need the subclass hook and support from
        // the action or the device API; with the default hook both flags are false.
        model.addAttribute(SHOW_PHONEBOOK_ATTR,
            isSupportsMultipleRecipientManualEntry() && scanAction.isPhonebookSupported());
        model.addAttribute(SHOW_MANUAL_AND_PHONEBOOK_BUTTONS_ATTR,
            isSupportsMultipleRecipientManualEntry() && extDeviceAPI.isManualEntrySupported(scanAction.getId()));

        // The back form returns to the previous field page only when the action has more than one
        // page and this is not page 1; otherwise it goes back to the scan list.
        model.addAttribute(BACK_FORM_ACTION_URL_ATTR,
            scanAction.isMultiPage() && page > 1 ? "scan-action" : "scan-list");

        // The settings form starts from the current ScanSettings values, and the paper sizes
        // offered are the ones this action lists under the paper size key.
        final ScanSettingsForm scanSettingsForm = new ScanSettingsForm();
        scanSettingsForm.merge(scanSettings);
        scanSettingsForm.addPaperSizes(
            scanAction.getSettingsOptions().get(PaperSizeEnum.getMappingKey()));
        model.addAttribute("scanSettingsForm", scanSettingsForm);

        // A label missing from the action's map gives null for that attribute.
        final Map<String, String> labels = scanAction.getSettingsLabels();
        model.addAttribute("scanSettingsDuplex",
            labels.get(DuplexModeEnum.getMappingKey()));
        model.addAttribute("scanSettingsOrientation",
            labels.get(OrientationEnum.getMappingKey()));
        model.addAttribute("scanSettingsPaperSize",
            labels.get(PaperSizeEnum.getMappingKey()));
        model.addAttribute("scanSettingsFileType",
            labels.get(FileTypeEnum.getMappingKey()));
        model.addAttribute("scanSettingsDpi",
            labels.get(DPIEnum.getMappingKey()));
        model.addAttribute("scanSettingsColor",
            labels.get(ColorModeEnum.getMappingKey()));
    }

    /**
     * The back button always shows past page 1; on page 1 it shows only when the user could return
     * to choose another enabled action.
     */
    private void prepareModelForButtons(final int page, final Model model) {
        boolean showBackButton = page > 1;

        if (!showBackButton) {
            final List<BasicScanAction> scanActions =
                extDeviceAPI.getIntegratedScanActions(userSession.getDeviceId(),
                    userSession.getUsername(),
                    userSession.getSharedAccountId());

            final long enabledActionCount =
                scanActions.stream()
                    .filter(BasicScanAction::isEnabled)
                    .count();

            // Example: 3 actions with only 1 enabled gives a count of 1, so the button is hidden;
            // 2 enabled actions show it.
            showBackButton = enabledActionCount > 1;
        }

        model.addAttribute(SHOW_BACK_BUTTON_ATTR, showBackButton);

        // Both inherited checks must pass for the account confirmation to be offered.
        model.addAttribute("accountConfirmationEnabled",
            isScanTrackingEnabled() && isShowAccountConfirmation(false, null));
    }

    /**
     * Saves the typed values before leaving so the scan-settings screen can return to the same
     * page, passed along as the page query parameter.
     */
    @PostMapping(path = SCAN_ACTION_MAPPING_URI, params = "settings")
    public String openScanSettings(
        @PathVariable("deviceId")
        @DeviceId
        @IntegratedScanningEnabled
        final long deviceId,
        @ModelAttribute(SCAN_ACTION_DETAILS_FORM_ATTR)
        final ScanActionDetailsForm scanActionDetailsForm,
        @RequestParam(value = "page", defaultValue = "1")
        final int page,
        final RedirectAttributes redirectAttributes) {

        populateScanSettings(scanActionDetailsForm);

        // The relative redirect targets scan-settings beside scan-action under the same device
        // path.
        redirectAttributes.addAttribute("page", page);

        return "redirect:scan-settings";
    }

    /**
     * Same save-then-redirect pattern as openScanSettings, aimed at the phonebook screen.
     */
    @PostMapping(path = SCAN_ACTION_MAPPING_URI, params = "phonebook")
    public String openPhonebook(
        @PathVariable("deviceId")
        @DeviceId
        @IntegratedScanningEnabled
        final long deviceId,
        @ModelAttribute(SCAN_ACTION_DETAILS_FORM_ATTR)
        final ScanActionDetailsForm scanActionDetailsForm,
        @RequestParam(value = "page", defaultValue = "1")
        final int page,
        final RedirectAttributes redirectAttributes) {

        populateScanSettings(scanActionDetailsForm);

        redirectAttributes.addAttribute("page", page);

        return "redirect:scan-phonebook";
    }

    /**
     * Same save-then-redirect pattern, aimed at the manual recipient entry screen.
     */
    @PostMapping(path = SCAN_ACTION_MAPPING_URI, params = "manual-entry")
    public String openManualEntry(
        @PathVariable("deviceId")
        @DeviceId
        @IntegratedScanningEnabled
        final long deviceId,
        @ModelAttribute(SCAN_ACTION_DETAILS_FORM_ATTR)
        final ScanActionDetailsForm scanActionDetailsForm,
        @RequestParam(value = "page", defaultValue = "1")
        final int page,
        final RedirectAttributes redirectAttributes) {

        populateScanSettings(scanActionDetailsForm);

        redirectAttributes.addAttribute("page", page);

        return "redirect:scan-manual-entry";
    }

    /**
     * Uses a server-side forward rather than a redirect, so scan-start is handled within this same
     * POST request after the values are saved.
     */
    @PostMapping(path = SCAN_ACTION_MAPPING_URI, params = "start")
    public String startScan(
        @PathVariable("deviceId")
        @DeviceId
        @IntegratedScanningEnabled final long deviceId,
        @ModelAttribute(SCAN_ACTION_DETAILS_FORM_ATTR)
        final ScanActionDetailsForm scanActionDetailsForm) {

        populateScanSettings(scanActionDetailsForm);

        // The subclass hook runs after ScanSettings holds the final values and before the
        // scan-start handler runs.
        beforeScanStarted();

        return "forward:scan-start";
    }

    /**
     * Redirects to the GET page with page + 1; the saved values let later pages and a return to
     * this one show what was entered.
     */
    @PostMapping(path = SCAN_ACTION_MAPPING_URI, params = "next")
    public String nextPage(
        @PathVariable("deviceId")
        @DeviceId
        @IntegratedScanningEnabled
        final long deviceId,
        @ModelAttribute(SCAN_ACTION_DETAILS_FORM_ATTR)
        final ScanActionDetailsForm scanActionDetailsForm,
        @RequestParam(value = "page", defaultValue = "1")
        final int page,
        final RedirectAttributes redirectAttributes) {

        redirectAttributes.addAttribute("page", page + 1);
        populateScanSettings(scanActionDetailsForm);

        return "redirect:scan-action";
    }

    /**
     * The delete parameter carries the recipient index as text. The current form values are saved
     * first, so edits made on the page survive the deletion; the recipient is then removed from
     * those saved fields.
     */
    @PostMapping(path = SCAN_ACTION_MAPPING_URI, params = "delete")
    public String delete(
        @PathVariable final long deviceId,
        @RequestParam final String delete,
        @ModelAttribute(SCAN_ACTION_DETAILS_FORM_ATTR)
        final ScanActionDetailsForm scanActionDetailsForm,
        @RequestParam(value = "page", defaultValue = "1")
        final int page,
        final RedirectAttributes redirectAttributes) {

        populateScanSettings(scanActionDetailsForm);

        // A non-numeric delete value makes Integer.parseInt throw NumberFormatException before
        // ScanSettings changes.
        final Map<String, String> newFields = FaxRecipientUtils.deleteRecipientFromJobFields(
            scanSettings.getJobFields(), Integer.parseInt(delete));
        scanSettings.setJobFieldValues(newFields);

        redirectAttributes.addAttribute("page", page);

        return "redirect:scan-action";
    }

    /**
     * Handles a POST that names none of the button parameters above. The field-id parameter is
     * required, so a request without it is rejected by Spring before this method runs.
     */
    @PostMapping(path = SCAN_ACTION_MAPPING_URI)
    public String openTableOption(
        @PathVariable("deviceId")
        @DeviceId
        @IntegratedScanningEnabled
        final long deviceId,
        @ModelAttribute(SCAN_ACTION_DETAILS_FORM_ATTR)
        final ScanActionDetailsForm scanActionDetailsForm,
        @RequestParam("field-id")
        final String fieldId,
        final RedirectAttributes redirectAttributes) {
        populateScanSettings(scanActionDetailsForm);
        redirectAttributes.addAttribute("field-id", fieldId);
        return "redirect:scan-table-option";
    }

    /**
     * Default hook hides the "prompt for more pages" checkbox; the saved prompt flag is still
     * applied to the form.
     */
    protected boolean isShowScanPromptCheckbox() {
        return false;
    }

    /**
     * Default false turns off the phonebook, manual-entry and recipient-list parts of the page.
     */
    protected boolean isSupportsMultipleRecipientManualEntry() {
        return false;
    }

    /**
     * Called only from startScan, after the form values are stored.
     */
    protected void beforeScanStarted() {
        // to be overwritten in implementing controllers
    }

    /**
     * The single point where form input enters ScanSettings; every POST handler calls it first,
     * and the GET page rebuilds its form from what is stored here.
     */
    private void populateScanSettings(
        final ScanActionDetailsForm scanActionDetailsForm) {
        scanSettings.setJobFieldValues(scanActionDetailsForm.getFields());
        scanSettings.setForceScanPrompt(
            scanActionDetailsForm.isPromptForMorePages());
    }
}
