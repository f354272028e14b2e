/*
 * Base Spring MVC controller for the settings screen of an integrated scan action. Before each
 * handler it loads the action chosen in scanSettings for the current user and shared account, and
 * it builds a form pre-filled from scanSettings. For duplex, orientation, paper size, file type,
 * DPI and colour mode, showScanSettingsForm publishes a label and, when the setting is editable, a
 * capped list of choices. Posting "back" or "start" merges the form into scanSettings. Start then
 * either moves to the next field page or runs the beforeScanStarted hook and forwards to scan
 * start.
 */
package com.brarorex.device.web.controller;

import biz.papercut.pcng.util.tuple.Pair;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.scan.ScanSettingsForm;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DetailedScanAction;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.OrientationEnum;
import com.brarorex.server.lang.scan.ScanActionSettings;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public abstract class ScanSettingsController extends DeviceController
{
    public static final String SCAN_SETTINGS_MAPPING_URI = "/{deviceId}/scan-settings";

    /**
     * Caps on how many device-supplied choices are shown for each setting; addOption keeps only
     * the first N, so five DPI options become the first four.
     */
    protected static final int MAX_DUPLEX_MODES = 2;
    protected static final int MAX_ORIENTATION_MODES = 2;
    protected static final int MAX_PAPER_SIZES = 3;
    protected static final int MAX_FILE_TYPES = 3;
    protected static final int MAX_DPI_MODES = 4;
    protected static final int MAX_COLOR_MODES = 3;

    /**
     * Model attribute names for each setting's choice list; an attribute is left out when its
     * setting is not editable or has no options.
     */
    protected static final String DUPLEX_OPTIONS_ATTR = "duplexOptions";
    protected static final String COLOR_OPTIONS_ATTR = "colorOptions";
    protected static final String FILE_TYPE_OPTIONS_ATTR = "fileTypeOptions";
    protected static final String DPI_OPTIONS_ATTR = "dpiOptions";
    protected static final String ORIENTATION_OPTIONS_ATTR = "orientationOptions";
    protected static final String PAPER_SIZE_OPTIONS_ATTR = "paperSizeOptions";

    /**
     * Holds the selected scan action id read by getScanAction, and receives the submitted form
     * values on back and start.
     */
    protected final ScanSettings scanSettings;

    protected ScanSettingsController(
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
     * Runs before every handler in this controller; if no scan action id has been selected, every
     * request here fails with IllegalStateException.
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
     * A fresh form is seeded from scanSettings, so the page shows previously merged values; on
     * POST, Spring binds the request parameters onto this instance.
     */
    @ModelAttribute("scanSettingsForm")
    public ScanSettingsForm getScanSettingsForm()
    {
        var form = new ScanSettingsForm();
        form.merge(scanSettings);
        return form;
    }

    @GetMapping(path = SCAN_SETTINGS_MAPPING_URI)
    public String showScanSettingsForm(final Model model, 
        @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId,
        @ModelAttribute("scanSettingsForm") final ScanSettingsForm form,
        @ModelAttribute("scanAction") final DetailedScanAction scanAction,
        final @RequestParam(value = "page", defaultValue = "1") int page)
    {
        // Each settings getter returns a Pair, and its first element is passed to addOption as the
        // editable flag.
        var settings = scanAction.getSettings();
        final var labels = scanAction.getSettingsLabels();
        final var options = scanAction.getSettingsOptions();
        addOption(model, DuplexModeEnum.getMappingKey(), "scanSettingsDuplex", DUPLEX_OPTIONS_ATTR, labels,
            settings.getDuplexMode().get1(), options, MAX_DUPLEX_MODES);
        addOption(model, OrientationEnum.getMappingKey(), "scanSettingsOrientation", ORIENTATION_OPTIONS_ATTR, labels,
            settings.getOrientation().get1(), options, MAX_ORIENTATION_MODES);
        // Only paper size is null-checked: a null pair counts as not editable, so no
        // paperSizeOptions attribute is added.
        addOption(model, PaperSizeEnum.getMappingKey(), "scanSettingsPaperSize", PAPER_SIZE_OPTIONS_ATTR, labels,
           Optional.ofNullable(settings.getPaperSize()).map(Pair::get1).orElse(false), options, MAX_PAPER_SIZES);

        addOption(model, FileTypeEnum.getMappingKey(), "scanSettingsFileType", FILE_TYPE_OPTIONS_ATTR, labels,
            settings.getFileType().get1(), options, MAX_FILE_TYPES);
        addOption(model, DPIEnum.getMappingKey(), "scanSettingsDpi", DPI_OPTIONS_ATTR, labels,
            settings.getDPI().get1(), options, MAX_DPI_MODES);
        addOption(model, ColorModeEnum.getMappingKey(), "scanSettingsColor", COLOR_OPTIONS_ATTR, labels,
            settings.getColorMode().get1(), options, MAX_COLOR_MODES);
        // The form receives the full paper-size list, not the capped one; the list is null when
        // the action defines no paper-size options.
        form.addPaperSizes(options.get(PaperSizeEnum.getMappingKey()));
        model.addAttribute("showScanPromptCheckbox", isShowScanPromptCheckbox());
        model.addAttribute("currentPage", page);
        // True only when page equals the field page count; with three pages, page 3 gives true and
        // pages 1 and 2 give false.
        model.addAttribute("isLastPage", scanAction.getFieldPageCount() == page);        
        return getPageTemplate();
    }

    protected String getPageTemplate()
    {
        return DeviceTemplatePage.SCAN_SETTING.page;
    }

    /**
     * The params conditions make back and start mutually exclusive, so a request carrying both, or
     * neither, matches neither handler.
     */
    @PostMapping(path = SCAN_SETTINGS_MAPPING_URI, params = {"back", "!start"})
    public String back(
        @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId,
        @ModelAttribute("scanSettingsForm") final ScanSettingsForm form,
        final @RequestParam(value = "page", defaultValue = "1") int page,
        final RedirectAttributes redirectAttributes)
    {
        // The merge happens before the redirect so the edited values survive it; the redirect
        // carries the current page number.
        scanSettings.merge(form);
        redirectAttributes.addAttribute("page", page);
        return "redirect:scan-action";
    }

    @PostMapping(path = SCAN_SETTINGS_MAPPING_URI, params = {"!back", "start"})
    public String startScan(
        @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId,
        @ModelAttribute("scanSettingsForm") final ScanSettingsForm form,
        @ModelAttribute("scanAction") final DetailedScanAction scanAction,
        final @RequestParam(value = "page", defaultValue = "1") int page,
        final RedirectAttributes redirectAttributes)
    {
        scanSettings.merge(form);
        // With a field page count of 3, page 1 redirects to page 2 and page 3 falls through to
        // start the scan.
        if (scanAction.getFieldPageCount() > page)
        {
            redirectAttributes.addAttribute("page", page + 1); // go to next page
            return "redirect:scan-action";
        }
        beforeScanStarted();
        // A forward, unlike the redirects above, passes this same request on to the scan-start
        // handler.
        return "forward:scan-start";
    }

    /**
     * Empty hook, called only on the last page, just before forwarding to scan start.
     */
    protected void beforeScanStarted()
    {
    }

    /**
     * The label is always added, and is null when labels has no entry for the key. The choice list
     * is added only when the setting is editable and options exist; it keeps each option's enum
     * (the Pair's first element) and drops its display string.
     */
    private void addOption(
        final Model model,
        final String mappingKey,
        final String labelAttr,
        final String optionsAttr,
        final Map<String, String> labels,
        final boolean editable,
        final Map<String, List<Pair<? extends org.apache.commons.lang.enums.Enum, String>>> options,
        final int maxOptions)
    {
        model.addAttribute(labelAttr, labels.get(mappingKey));
        var fieldOptions = options.get(mappingKey);
        if (editable && fieldOptions != null)
        {
            var optionList = fieldOptions.stream()
                .limit(maxOptions)
                .map(Pair::get0)
                .collect(Collectors.toList());
            model.addAttribute(optionsAttr, optionList);
        }
    }

    /**
     * Returns false by default; subclasses override it to publish true for showScanPromptCheckbox.
     */
    protected boolean isShowScanPromptCheckbox()
    {
        return false;
    }
}
