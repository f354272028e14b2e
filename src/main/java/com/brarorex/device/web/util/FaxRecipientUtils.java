/*
 * Keeps a scan job's fax recipients as three parallel newline-separated strings in the job field
 * map: numbers, names and companies, where position i in each belongs to the same recipient.
 * Adding and deleting work on a copy of the map and return it, leaving the caller's map unchanged.
 * prepareModelForFaxAction reads the same fields to put layout flags and a name/number recipient
 * list on a Spring model.
 */
package com.brarorex.device.web.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Streams;
import com.brarorex.server.lang.ext.device.FaxRecipient;
import com.brarorex.server.lang.scan.DetailedScanAction;
import com.brarorex.server.lang.scan.ScanActionType;
import com.brarorex.server.lang.service.ConfigManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.Model;

public class FaxRecipientUtils {

    public static final String FAX_NUMBER_FIELD = "type-field.fax-number";
    public static final String FAX_RECIPIENT_FIELD = "type-field.fax-recipient";
    public static final String FAX_COMPANY_FIELD = "type-field.fax-company";
    public static final String ATTR_LIST_LAYOUT = "listLayout";
    public static final String ATTR_EMPTY_STATE = "emptyState";
    public static final String ATTR_FAX_RECIPIENTS = "faxRecipients";

    public static String getConfiguredDefaultRecipientName(ConfigManager configManager) {
        String defaultRecipientName = configManager.getString("system.scan.fax.default-recipient-name");
        // A blank setting or the literal "DEFAULT" in any letter case yields an empty name, not
        // null.
        return StringUtils.isNotBlank(defaultRecipientName) && !"DEFAULT".equalsIgnoreCase(defaultRecipientName)
                ? defaultRecipientName
                : "";
    }

    public static Map<String, String> addNewRecipientToJobFields(ConfigManager configManager,
                                                                 Map<String, String> jobFields, String newName,
                                                                 String newNumber, String newCompany) {
        Map<String, String> savedFields = new HashMap<>(jobFields);
        String numbers = savedFields.getOrDefault(FAX_NUMBER_FIELD, "");
        String names = savedFields.getOrDefault(FAX_RECIPIENT_FIELD, "");
        String companies = savedFields.getOrDefault(FAX_COMPANY_FIELD, "");

        // we are ignoring the event if there is no number
        // does not matter if the recipient and company have values or not
        if (StringUtils.isNotEmpty(newNumber)) {
            // With no stored numbers, leftover names and companies are dropped so the three lists
            // restart aligned at one entry.
            if (numbers == null || numbers.isEmpty()) {
                names = "";
                companies = "";
            }
            if (StringUtils.isEmpty(newName)) {
                newName = getConfiguredDefaultRecipientName(configManager);
            }

            // The separator is added only when numbers already exist; for example, numbers "111"
            // and names "A" plus "222" and "B" give "111\n222" and "A\nB".
            String separator = StringUtils.isNotEmpty(numbers) ? "\n" : "";
            savedFields.put(FAX_NUMBER_FIELD, numbers + separator + newNumber);
            savedFields.put(FAX_RECIPIENT_FIELD, names + separator + newName);
            savedFields.put(FAX_COMPANY_FIELD, companies + separator + newCompany);
        }
        return savedFields;
    }

    public static Map<String, String> deleteRecipientFromJobFields(Map<String, String> jobFields, int index) {
        Map<String, String> savedFields = new HashMap<>(jobFields);
        String numbers = savedFields.getOrDefault(FAX_NUMBER_FIELD, "");
        String names = savedFields.getOrDefault(FAX_RECIPIENT_FIELD, "");
        String companies = savedFields.getOrDefault(FAX_COMPANY_FIELD, "");

        // Limit -1 keeps trailing empty entries, so a blank name or company still holds its slot
        // and positions stay aligned across the three lists.
        List<String> newNumbers = Lists.newArrayList(numbers.split("\n", -1));
        // index is a position; it must be within the split list for all three lists, or remove
        // throws IndexOutOfBoundsException.
        newNumbers.remove(index);
        List<String> newNames = Lists.newArrayList(names.split("\n", -1));
        newNames.remove(index);
        List<String> newCompanies = Lists.newArrayList(companies.split("\n", -1));
        newCompanies.remove(index);

        // For example, deleting index 0 from "111\n222" leaves "222"; deleting the only entry
        // leaves an empty string, which the model step treats as the empty state.
        savedFields.put(FAX_NUMBER_FIELD, String.join("\n", newNumbers));
        savedFields.put(FAX_RECIPIENT_FIELD, String.join("\n", newNames));
        savedFields.put(FAX_COMPANY_FIELD, String.join("\n", newCompanies));
        return savedFields;
    }
    public static void prepareModelForFaxAction(Map<String, String> jobFields, Model model,
                                                DetailedScanAction scanAction) {
        // Both flags are set to false first, so the view always has them, even when scanAction is
        // null.
        model.addAttribute(ATTR_LIST_LAYOUT, false);
        model.addAttribute(ATTR_EMPTY_STATE, false);

        if (scanAction == null) {
            return;
        }

        String saType = scanAction.getType();
        boolean fixedFax = ScanActionType.fax_fixed.name().equals(saType);
        boolean manualFax = ScanActionType.fax_manual.name().equals(saType);
        if (fixedFax || manualFax) {
            String numbers = jobFields.getOrDefault(FAX_NUMBER_FIELD, "");
            if (StringUtils.isEmpty(numbers)) {
                // For both fixed and manual fax, no fax number yet means the empty state
                // is shown, prompting the user to add a recipient
                model.addAttribute(ATTR_EMPTY_STATE, true);
            } else if (manualFax) {
                // Only a manual fax with numbers gets the list layout; a fixed fax with numbers
                // keeps both flags false.
                model.addAttribute(ATTR_LIST_LAYOUT, true);
                String names = jobFields.getOrDefault(FAX_RECIPIENT_FIELD, "");
                // zip pairs names and numbers by position and stops at the shorter stream;
                // companies are not included.
                model.addAttribute(ATTR_FAX_RECIPIENTS,
                        Streams.zip(Arrays.stream(names.split("\n", -1)),
                                Arrays.stream(numbers.split("\n", -1)),
                                        FaxRecipient::new)
                                .collect(Collectors.toList()));
            }
        }
    }

}
