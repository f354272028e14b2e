/*
 * Lets the user pick a fax recipient from a phonebook for the selected scan action and writes the
 * choice into the scan job fields. A GET without a back parameter fetches contacts through the
 * device API, filtered by the search text, and caps the list at a configurable maximum. If no
 * contacts are found it shows a localized message naming the user's email instead; if the lookup
 * fails it shows a generic error. A GET with back and the POST handler both redirect to the scan
 * action page. The POST passes the chosen number, recipient and company to FaxRecipientUtils,
 * which merges them into the ScanSettings job fields.
 */
package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.util.FaxRecipientUtils;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.User;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.fax.FaxContact;
import com.brarorex.server.lang.service.ConfigManager;
import com.brarorex.server.lang.service.UserManager;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public class ScanPhonebookController extends DeviceController {

    private static final Logger logger = LoggerFactory.getLogger(ScanPhonebookController.class);

    public static final String SCAN_PHONEBOOK_MAPPING_URI = "/{deviceId}/scan-phonebook";

    /**
     * The attribute names below are the keys the phonebook template reads from the model.
     */
    protected static final String CONTACTS_ATTR = "contacts";

    protected static final String SEARCH_TEXT_ATTR = "searchText";

    protected static final String ERROR_ATTR = "error";

    protected static final String NO_CONTACTS_MESSAGE_ATTR = "noContacts";

    /**
     * Set only together with CONTACT_LIST_LIMIT_ATTR, and only when the contact list was
     * truncated.
     */
    protected static final String LIST_OVER_LIMIT_ATTR = "listOverLimit";

    protected static final String CONTACT_LIST_LIMIT_ATTR = "contactListLimit";

    /**
     * Used only to look up the email address shown in the no-contacts message.
     */
    private final UserManager userManager;

    private final ConfigManager configManager;

    private final ScanSettings scanSettings;

    protected ScanPhonebookController(final ExtDeviceAPI extDeviceAPI,
                                   final DeviceResources resources,
                                   final DeviceStyle style,
                                   final MessageSource messageSource,
                                   final UserSession userSession,
                                   final EventBus eventBus,
                                   final ScanSettings scanSettings,
                                   final UserManager userManager,
                                   final ConfigManager configManager,
                                   final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.scanSettings = scanSettings;
        this.userManager = userManager;
        this.configManager = configManager;
    }

    /**
     * The params conditions split one URL between two GET handlers: a request carrying a back
     * parameter, whatever its value, comes here, and all others go to showPhonebook.
     */
    @GetMapping(value = SCAN_PHONEBOOK_MAPPING_URI, params = "back")
    public String back(@PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId,
                       @RequestParam(value = "page", defaultValue = "1") final int page,
                       final RedirectAttributes redirectAttributes) {
        logger.debug("Go back on the phonebook - redirect to scan action");
        // The page number defaults to 1 and rides on the relative redirect, so /42/scan-phonebook
        // leads to /42/scan-action?page=1.
        redirectAttributes.addAttribute("page", page);
        return "redirect:scan-action";
    }

    @GetMapping(value = SCAN_PHONEBOOK_MAPPING_URI, params = "!back")
    public String showPhonebook(final Locale locale,
                                final Model model,
                                @PathVariable("deviceId") @DeviceId final long deviceId,
                                @RequestParam(value = "search-text", defaultValue = "") String searchText) {
        String currentUsername = userSession.getUsername();

        // This lookup sits outside the try block, so a missing scan action propagates as
        // IllegalStateException instead of becoming the generic error message.
        long scanActionId = scanSettings
                .getScanActionId()
                .orElseThrow(() -> new IllegalStateException("No scan action selected"));

        logger.debug("-- phonebook : deviceId '{}'  username '{}' scanActionId '{}'", deviceId, currentUsername, scanActionId);

        // Any exception from the phonebook fetch, the limit lookup or the no-contacts message
        // lookup is logged and turned into the generic error, and no contacts attribute is set.
        try {
            List<FaxContact> allContacts = extDeviceAPI.getFaxPhonebook(currentUsername, scanActionId, searchText);
            // The limit defaults to 50 when the key is not configured; 120 contacts give the first
            // 50 with listOverLimit true and contactListLimit 50, while exactly 50 contacts are
            // shown without the flag.
            final int maxCount = configManager.getIntegerWithDefault("system.scan.fax.contact.max-limit", 50);
            if (allContacts != null && !allContacts.isEmpty()) {

                if (allContacts.size() > maxCount) {
                    model.addAttribute(LIST_OVER_LIMIT_ATTR, true);

                    // limit keeps the API's order, so the contacts shown are the first maxCount
                    // returned.
                    List<FaxContact> limitedContacts = allContacts.stream().limit(maxCount).collect(Collectors.toList());
                    model.addAttribute(CONTACTS_ATTR, limitedContacts);
                    model.addAttribute(CONTACT_LIST_LIMIT_ATTR, maxCount);
                } else {
                    model.addAttribute(CONTACTS_ATTR, allContacts);
                }
            } else {
                // A null list and an empty list both end up here; an unknown user gives an empty
                // email as the message argument.
                User user = userManager.getUser(currentUsername);
                String email = user != null ? user.getEmail() : "";
                model.addAttribute(NO_CONTACTS_MESSAGE_ATTR, messageSource.getMessage("phonebook-selection.no-contacts-found", new Object[]{email}, locale));
            }
        } catch (final Exception e) {
            logger.error("Error retrieving contacts for user {}, scan action {}, device {}",
                    currentUsername, scanActionId, deviceId);
            // The stack trace is logged on its own after the context line.
            logger.error("Stacktrace: ", e);
            model.addAttribute(ERROR_ATTR, messageSource.getMessage("phonebook-selection.generic-error", null, locale));
        }

        // The search text is added in every outcome, including the error case.
        model.addAttribute(SEARCH_TEXT_ATTR, searchText);

        return getPageTemplate();
    }

    protected String getPageTemplate() {
        return DeviceTemplatePage.SCAN_PHONEBOOK.page;
    }


    /**
     * All three parameters are optional, so any of them that is absent reaches FaxRecipientUtils
     * as null; this handler has no back or cancel check.
     */
    @PostMapping(value = SCAN_PHONEBOOK_MAPPING_URI)
    public String selectContact(@PathVariable(name = "deviceId") @DeviceId final long deviceId,
                               @RequestParam(name = "fax-number", required = false) final String faxNumber,
                               @RequestParam(name = "fax-recipient", required = false) final String faxRecipient,
                               @RequestParam(name = "fax-company", required = false) final String faxCompany
                                 ) {
        // Add the fax recipient, fax number and company to the job fields, overriding if necessary
        scanSettings.setJobFieldValues(FaxRecipientUtils.addNewRecipientToJobFields(configManager, scanSettings.getJobFields(), faxRecipient, faxNumber, faxCompany));

        // Unlike back, this redirect carries no page parameter.
        return "redirect:scan-action";
    }

}
