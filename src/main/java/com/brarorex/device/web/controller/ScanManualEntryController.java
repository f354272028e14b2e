/*
 * Serves a manual-entry form for the selected scan action and stores what the user types into the
 * scan settings. The GET handler needs a scan action already chosen in ScanSettings, otherwise it
 * throws IllegalStateException. It loads that action's first template page from the device API,
 * puts the fax number and recipient fields ahead of the rest, and builds a form whose keys match
 * the current job fields but with blank values plus a default recipient. The POST handler, unless
 * back or cancel was sent, merges the submitted fax number, recipient and company into the job
 * fields through FaxRecipientUtils, then redirects to the scan action page with the page number.
 */
package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.scan.ScanActionDetailsForm;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.util.FaxRecipientUtils;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.DetailedScanAction;
import com.brarorex.server.lang.scan.template.Field;
import com.brarorex.server.lang.scan.template.Page;
import com.brarorex.server.lang.service.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public class ScanManualEntryController extends DeviceController {

    private static final Logger logger = LoggerFactory.getLogger(ScanManualEntryController.class);

    /**
     * Both handlers bind the {deviceId} segment of this path: GET renders the form and POST stores
     * it.
     */
    public static final String SCAN_MANUAL_ENTRY_MAPPING_URI = "/{deviceId}/scan-manual-entry";

    private static final String SCAN_ACTION_DETAILS_FORM_ATTR = "scanActionDetailsForm";

    private static final String SCAN_ACTION_FIELDS_ATTR = "scanActionFields";

    /**
     * Supplies the selected scan action id and the job field keys read by the GET handler; submit
     * replaces its job field values with the merged fax fields.
     */
    private final ScanSettings scanSettings;

    /**
     * Passed to FaxRecipientUtils both for the default recipient name and when merging a new
     * recipient.
     */
    private final ConfigManager configManager;

    protected ScanManualEntryController(final ExtDeviceAPI extDeviceAPI,
                                        final DeviceResources resources,
                                        final DeviceStyle style,
                                        final MessageSource messageSource,
                                        final UserSession userSession,
                                        final EventBus eventBus,
                                        final ScanSettings scanSettings,
                                        final ResourceConfig resourceConfig,
                                        final ConfigManager configManager) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.scanSettings = scanSettings;
        this.configManager = configManager;
    }

    @GetMapping(path = SCAN_MANUAL_ENTRY_MAPPING_URI)
    public String showManualEntry(final Locale locale,
                                  final Model model,
                                  @PathVariable("deviceId") @DeviceId final long deviceId) {

        // An empty Optional means no action was chosen on an earlier screen, and the request fails
        // instead of rendering an empty form.
        long scanActionId = scanSettings
                .getScanActionId()
                .orElseThrow(() -> new IllegalStateException("No scan action selected"));

        logger.debug("-- manual entry : deviceId '{}'  username '{}' scanActionId '{}'", deviceId, userSession.getUsername(), scanActionId);

        // The session's shared account id goes along with the username; the returned action
        // supplies both the label shown as actionName and the template pages.
        DetailedScanAction scanAction =
                extDeviceAPI.getIntegratedScanAction(deviceId, userSession.getUsername(), scanActionId, userSession.getSharedAccountId());

        model.addAttribute("actionName", scanAction.getLabel());

        // Only page index 0 holds the fields used here; an action without it fails with
        // IllegalStateException.
        Page fieldsPage =
                scanAction.getPage(0)
                        .orElseThrow(() -> new IllegalStateException("No zero page found"));

        // Copying into a new ArrayList gives the sort below a mutable list and leaves the page's
        // own field order alone.
        List<? extends Field> fields = new ArrayList<>(fieldsPage.getFields());

        // Sorting fields to have the fax number first and the fax recipient second
        fields.sort((field1, field2) -> {
            // The comparator ranks fax-number first, then fax-recipient, and returns 0 for every
            // other pair; since List.sort is stable, [subject, fax-recipient, fax-number] becomes
            // [fax-number, fax-recipient, subject] and the remaining fields keep their original
            // order.
            if (field1.getId().equals("type-field.fax-number")) {
                return -1;
            }
            if (field2.getId().equals("type-field.fax-number")) {
                return 1;
            }
            if (field1.getId().equals("type-field.fax-recipient")) {
                return -1;
            }
            if (field2.getId().equals("type-field.fax-recipient")) {
                return 1;
            }
            // don't care about the rest
            return 0;
        });

        model.addAttribute(SCAN_ACTION_FIELDS_ATTR, fields);

        // Keep the job field keys but start with empty values
        Map<String, String> scanJobFields = new HashMap<>(scanSettings.getJobFields());
        // Putting a value for a key that already exists is not a structural change to a HashMap,
        // so this forEach can overwrite every value without a ConcurrentModificationException;
        // {type-field.subject=Invoice} becomes {type-field.subject=}.
        scanJobFields.forEach((k, v) -> scanJobFields.put(k, ""));

        // Prefill the configured default fax recipient; the user can still change it.
        scanJobFields.put("type-field.fax-recipient", FaxRecipientUtils.getConfiguredDefaultRecipientName(configManager));

        // The form is stored under the same attribute name that submit binds with @ModelAttribute,
        // so the template's inputs come back in scanActionDetailsForm.getFields().
        model.addAttribute(SCAN_ACTION_DETAILS_FORM_ATTR, new ScanActionDetailsForm(scanJobFields));

        return getPageTemplate();
    }

    /**
     * Subclasses can override this to render another template with the same model.
     */
    protected String getPageTemplate() {
        return DeviceTemplatePage.SCAN_MANUAL_ENTRY.page;
    }

    /**
     * Only the presence of the back and cancel parameters matters; their values are never read.
     */
    @PostMapping(path = SCAN_MANUAL_ENTRY_MAPPING_URI)
    public String submit(@PathVariable final long deviceId,
                         @ModelAttribute(SCAN_ACTION_DETAILS_FORM_ATTR) final ScanActionDetailsForm scanActionDetailsForm,
                         @RequestParam(value = "page", defaultValue = "1") final int page,
                         @RequestParam(required = false) final String back,
                         @RequestParam(required = false) final String cancel,
                         final RedirectAttributes redirectAttributes) {

        // The fax fields may already be in the job fields; adding them again overwrites them.
        if (cancel == null && back == null) {
            // A key missing from the submitted form yields an empty string rather than null.
            final String faxNumber = scanActionDetailsForm.getFields().getOrDefault("type-field.fax-number", "");
            final String faxRecipient = scanActionDetailsForm.getFields().getOrDefault("type-field.fax-recipient", "");
            final String faxCompany = scanActionDetailsForm.getFields().getOrDefault("type-field.fax-company", "");

            // Only these three fax values plus the existing job fields reach the merge, so any
            // other entries in the submitted form are not stored by this handler.
            scanSettings.setJobFieldValues(FaxRecipientUtils.addNewRecipientToJobFields(configManager, scanSettings.getJobFields(), faxRecipient, faxNumber,
                    faxCompany));
        }

        // The page number defaults to 1 and is appended to the redirect URL as a query parameter.
        redirectAttributes.addAttribute("page", page);

        // A redirect without a leading slash resolves against the current path, so
        // /42/scan-manual-entry leads to /42/scan-action?page=1.
        return "redirect:scan-action";
    }
}
