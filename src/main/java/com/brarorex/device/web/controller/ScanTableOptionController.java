/*
 * Lets the user pick a value for a table-option field of the selected scan action. showPage finds
 * the field by id and renders its titles, widths and rows. The rows are either preloaded on the
 * field or fetched from the server with a search text. select stores the chosen value and its
 * display text in scanSettings as job field values and returns to the scan action page. back
 * returns there with the page number. Before each handler, the scan action is resolved from the
 * action id selected in scanSettings.
 */
package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.DetailedScanAction;
import com.brarorex.server.lang.scan.template.Field;
import com.brarorex.server.lang.scan.template.TableOptionField;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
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

public class ScanTableOptionController extends DeviceController
{
    private static final Logger logger = LoggerFactory.getLogger(ScanTableOptionController.class);

    
    public static final String SCAN_TABLE_OPTION_MAPPING_URI = "/{deviceId}/scan-table-option";
    
    protected static final String FIELD_ID_ATTR = "fieldId";
    protected static final String TITLES_ATTR = "titles";
    protected static final String WIDTHS_ATTR = "widths";
    protected static final String ROWS_ATTR = "rows";
    protected static final String MAX_ROWS_ATTR = "maxRows";
    protected static final String SEARCH_TEXT_ATTR = "searchText";

    /**
     * Appended to a field id to store the display text beside the raw value: field "costCode"
     * keeps its value under "costCode" and its text under "costCode_displayValue".
     */
    public static final String DISPLAY_VALUE_SUFFIX = "_displayValue";

    private final ScanSettings scanSettings;


    protected ScanTableOptionController(
            final ExtDeviceAPI extDeviceAPI,
            final DeviceResources resources,
            final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ScanSettings scanSettings,
            final ResourceConfig resourceConfig)
    {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.scanSettings = scanSettings;
    }

    /**
     * Loads the action for the current user and shared account before each handler, and throws
     * IllegalStateException when no action has been selected.
     */
    @ModelAttribute("scanAction")
    public DetailedScanAction getScanAction(final @PathVariable("deviceId") long deviceId)
    {
        return scanSettings.getScanActionId()
            .map(scanActionId -> extDeviceAPI.getIntegratedScanAction(deviceId, userSession.getUsername(), scanActionId,
                userSession.getSharedAccountId()))
            .orElseThrow(() -> new IllegalStateException("No scan action selected"));
    }
 
    /**
     * The "!back" condition keeps this handler apart from the back handler on the same path.
     */
    @GetMapping(path = SCAN_TABLE_OPTION_MAPPING_URI, params = "!back") 
    public String showPage(final Model model, 
            final Locale locale,
            final @PathVariable("deviceId") @DeviceId long deviceId, 
            final @ModelAttribute("scanAction") DetailedScanAction scanAction, 
            final @RequestParam("field-id") String fieldId,
            final @RequestParam(value = "search-text", defaultValue = "") String searchText)
    {
        // Only the first field with a matching id is used; get() throws NoSuchElementException
        // when no field has that id.
        Field field = scanAction.getAllFields().stream().filter(f -> f.getId().equals(fieldId)).findFirst().get();
        if (field instanceof TableOptionField tableOptionField)
        {    
            logger.debug("-- table option : deviceId '{}'  scanActionId '{}' fieldId '{}'", deviceId, scanAction.getId(), fieldId);        
    
            model.addAttribute(FIELD_ID_ATTR, fieldId);
            model.addAttribute(TITLES_ATTR, tableOptionField.getTitles());
            model.addAttribute(WIDTHS_ATTR, tableOptionField.getWidths());
            // A fixed maximum of 50 is handed to the template; the rows list itself is not
            // truncated here.
            model.addAttribute(MAX_ROWS_ATTR, 50);
            model.addAttribute(SEARCH_TEXT_ATTR, searchText);
            
            // Use the field's preloaded rows unless searching or none are preloaded
            final var rows = !StringUtils.isNotBlank(searchText) && !tableOptionField.getRows().isEmpty() ? 
                tableOptionField.getRows() : extDeviceAPI.getScanActionTableOptionRows(scanAction.getId(), field.getId(), searchText);
            model.addAttribute(ROWS_ATTR, rows);
    
            // Adds account summary data; account confirmation is shown only when scan tracking is
            // enabled and the inherited confirmation check passes.
            prepareModelForAccountSummary(model, locale); 
            model.addAttribute("accountConfirmationEnabled", 
                isScanTrackingEnabled() && isShowAccountConfirmation(false, null));
    
            return getPageTemplate(); 
        }   
        // Reached when the id belongs to a field that is not a table option.
        throw new IllegalStateException("Field is not a table option");    
    }

    /**
     * Matched by the presence of the back parameter on GET; page defaults to 1 and is carried
     * through the redirect.
     */
    @GetMapping(path = SCAN_TABLE_OPTION_MAPPING_URI, params = "back")
    public String back(final @RequestParam(value = "page", defaultValue = "1") int page, 
        final RedirectAttributes redirectAttributes)
    {
        logger.debug("Pressed the back button on the scan table option page - redirect to scan action");
        redirectAttributes.addAttribute("page", page);
        return "redirect:scan-action";
    }

    protected String getPageTemplate()
    {
        return DeviceTemplatePage.SCAN_TABLE_OPTION.page;
    }

    /**
     * Unlike back, this redirect carries no page attribute.
     */
    @PostMapping(path = SCAN_TABLE_OPTION_MAPPING_URI)
    public String select(@RequestParam(name = "field-id") final String fieldId,
        @RequestParam(name = "value") final String value,
        @RequestParam(name = "display-value") final String displayValue)
    {
        // Both entries are keyed by field id, so a later selection overwrites the earlier value
        // and display text.
        scanSettings.setJobFieldValue(fieldId, value); 
        scanSettings.setJobFieldValue(fieldId + DISPLAY_VALUE_SUFFIX, displayValue);
        return "redirect:scan-action";
    }

}
