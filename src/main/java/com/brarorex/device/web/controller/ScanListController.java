package com.brarorex.device.web.controller;

import biz.papercut.pcng.util.tuple.Pair;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.BasicScanAction;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DetailedScanAction;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.OrientationEnum;
import com.brarorex.server.lang.scan.ScanActionSettings;
import com.brarorex.server.lang.scan.SingleFileEnum;
import com.brarorex.server.lang.scan.template.Field;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The standard scan list controller. It will read the list of scanning actions from the server and will display it.
 * <p>
 * If there is more than one scan action, then it will display them as a selectable list. On selection, it sends the user
 * to the scan action page to collect more information.
 * <p>
 * If there is only one scan action, then it will send the user to the scan action page without showing
 * anything.
 */
public abstract class ScanListController extends DeviceController {

    public static final String SCAN_LIST_MAPPING_URI = "/{deviceId}/scan-list";

    protected final ScanSettings scanSettings;

    private static final String SCAN_ACTIONS_ATTR = "scanActions";

    protected ScanListController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources, final DeviceStyle style, final MessageSource messageSource, final UserSession userSession, final EventBus eventBus, final ScanSettings scanSettings, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.scanSettings = scanSettings;
    }

    @RequestMapping(value = SCAN_LIST_MAPPING_URI, method = {RequestMethod.GET, RequestMethod.POST})
    @Transactional
    public String showScanList(@PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId, @RequestParam(name = "returning", required = false) final boolean returning, @RequestParam(name = "selected", required = false) final String selected, final Model model, final Locale locale, final RedirectAttributes redirectAttrs) {
        final boolean scanTracking = isScanTrackingEnabled();
        // Account confirmation is offered only when scan tracking is enabled.
        model.addAttribute("accountConfirmationEnabled", scanTracking && isShowAccountConfirmation(false, null));

        model.addAttribute("selectedId", selected);

        // Account selection is bypassed when scan tracking is off (the default rule) or when the
        // user is returning to this page.
        return withAccount(bypassAccountSelection(scanTracking) || returning, getReturnToPage(), redirectAttrs, () -> showPage(deviceId, model, locale));
    }

    protected String getReturnToPage() {
        return "scan-list";
    }

    protected String showPage(final long deviceId, final Model model, final Locale locale) {
        final var scanActions = extDeviceAPI.getIntegratedScanActions(userSession.getDeviceId(), userSession.getUsername(), userSession.getSharedAccountId());

        //Populate template according to how many scan actions we have
        final var enabledActions = scanActions.stream().filter(BasicScanAction::isEnabled).collect(Collectors.toList());

        final int numberOfScanActions = enabledActions.size();
        if (numberOfScanActions > 1) {
            //Show the page listing them in a menu. Once selected by user, redirect to scan action controller
            model.addAttribute(SCAN_ACTIONS_ATTR, enabledActions);

            prepareModelForAccountSummary(model, locale);

            return DeviceTemplatePage.SCAN_LIST.page;
        } else if (numberOfScanActions == 1) {
            //Auto-redirect user to the scan action page while populating all the necessary scanSettings, i.e. skip the scan list view.
            return selectById(deviceId, enabledActions.get(0).getId());
        } else {
            // Having no enabled actions at all is treated as a broken state, not an empty list.
            throw new IllegalStateException("User has no scan actions");
        }
    }

    @PostMapping(value = SCAN_LIST_MAPPING_URI, params = "scan-action-id")
    public String selectById(@PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId, @RequestParam("scan-action-id") final long scanActionId) {
        final var scanAction = extDeviceAPI.getIntegratedScanAction(deviceId, userSession.getUsername(), scanActionId, userSession.getSharedAccountId());

        // An unknown or inaccessible action id fails the request instead of leaving the settings
        // half populated.
        if (scanAction == null) {
            throw new IllegalArgumentException(String.format("Cannot find scan action for ID %d", scanActionId));
        }

        // Settings are reset first so that nothing from a previously chosen action carries over.
        scanSettings.reset();

        // Set the scan action in the scan settings
        scanSettings.setScanActionId(scanAction.getId());

        // Set all the job fields to the scan job to start
        scanSettings.setJobFieldValues(scanAction.getAllFields().stream().collect(Collectors.toMap(Field::getId, Field::getValue)));

        scanSettings.setForceScanPrompt(isPromptForScanEnabledByDefault(deviceId));

        final var scanActionSettings = scanAction.getSettings();

        // Only the first element of each setting pair is copied into the scan settings.
        scanSettings.setDuplexMode(scanActionSettings.getDuplexMode().get0());
        scanSettings.setColorMode(scanActionSettings.getColorMode().get0());
        scanSettings.setSelectedFileType(scanActionSettings.getFileType().get0());
        scanSettings.setDpi(scanActionSettings.getDPI().get0());
        scanSettings.setOrientation(scanActionSettings.getOrientation().get0());
        scanSettings.setKeepSingleFile(scanActionSettings.getKeepSingleFile().get0());

        // Set page size, based on scan action settings, if available
        Optional.ofNullable(scanActionSettings.getPaperSize()).map(Pair::get0).ifPresent(scanSettings::setPaperSize);

        return "redirect:scan-action";
    }

    protected boolean isPromptForScanEnabledByDefault(final long deviceId) {
        return false;
    }

    ////////////////////
    // CUSTOM METHODS //
    ////////////////////

    protected boolean bypassAccountSelection(final boolean isScanTrackingEnabled) {
        return !isScanTrackingEnabled;
    }
}
