/*
 * Lets a logged-in device user pick one of their enabled integrated scan actions, then loads that
 * action's fields and settings into the session scan job. The GET handler checks that integrated
 * scanning is available and filters the actions to the enabled ones. With several it renders the
 * selection page, with exactly one it calls selectScanAction directly, and with none it throws.
 * selectScanAction stores the detailed action and initializes the job before writing field values
 * and settings, then redirects to the scan details page. The two private readers pull per-device
 * prompt options from the KMExtDevice configuration.
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.KMExtDevice;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.enums.PromptForMorePagesEnum;
import com.brarorex.device.web.konica.enums.PromptForNewDocEnum;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.service.LoginContext;
import com.brarorex.device.web.konica.session.DeviceSessionWorkflow;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.scan.BasicScanAction;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DetailedScanAction;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.OrientationEnum;
import com.brarorex.server.lang.scan.ScanActionType;
import com.brarorex.server.lang.scan.ScanJobField;
import com.brarorex.server.lang.scan.SingleFileEnum;

import java.util.HashMap;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Lets the user choose one of their enabled integrated scan actions and initializes the session scan job from it.
 */
@Controller
@RequestMapping(value = "/konica/ioption/{deviceId}/scanActions")
public class ScanActionsController extends AbstractScanController {


    /*--------------------------------------------------------------------------
    Private Constants
 	--------------------------------------------------------------------------*/
    private final static Logger logger = LoggerFactory.getLogger(ScanActionsController.class);

    /*--------------------------------------------------------------------------
 	Public Constants
 	--------------------------------------------------------------------------*/
    public final static String PAGE_URI = "scanActions";
    /**
     * View name returned by setup when the selection page is shown.
     */
    public final static String PAGE_PATH = "konica/" + PAGE_URI;

    /*--------------------------------------------------------------------------
    Protected Constants
 	--------------------------------------------------------------------------*/
    protected static final String ACCOUNT_CONFIRM_ENABLED_ATTR = "accountConfirmationEnabled";

    /**
     * Model key for the filtered list of enabled scan actions.
     */
    protected static final String SCAN_ACTIONS_ATTR = "scanActions";
    /*--------------------------------------------------------------------------
	Fields
	--------------------------------------------------------------------------*/
    private final MessageSource messageSource;

    /*--------------------------------------------------------------------------
	Constructor
	--------------------------------------------------------------------------*/
    @Autowired
    public ScanActionsController(MessageSource messageSource) {
        this.messageSource = messageSource;

    }

    /*--------------------------------------------------------------------------
    Public Methods
	--------------------------------------------------------------------------*/
    @RequestMapping(method = RequestMethod.GET)
    public String setup(
            @PathVariable final long deviceId, @RequestParam(required = false) final Integer page,
            final Model model, final Locale locale, final RedirectAttributes redirectAttributes,
            @ModelAttribute final LayoutData layoutData) throws ServiceException {

        // Both the availability check and the action lookup use the session login context, so the
        // list depends on the logged-in user and account.
        DeviceSession deviceSession = getDeviceSession(deviceId);
        LoginContext loginContext = deviceSession.getLoginContext();

        // When integrated scanning is unavailable, a message page is shown whose button posts to
        // this controller's /close path.
        if (!extDeviceAPI.hasIntegratedScanActions(deviceId, loginContext.getUsername(), true)) {
            return displayMessagePage(deviceId, redirectAttributes, null,
                    messageSource.getMessage("integrated-scanning-disabled", null, locale),
                    getUriFactory().getScanActionsControllerPath(deviceId) + "/close",
                    RequestMethod.POST);
        }

        // Set on every request, although only the selection page branch returns a view to render
        // it.
        boolean accountConfirmation = extDeviceAPI.isAccountConfirmationEnabled(deviceId);
        model.addAttribute(ACCOUNT_CONFIRM_ENABLED_ATTR, accountConfirmation);

        // Disabled actions are dropped here, so only enabled ones count toward the one-or-many
        // decision below.
        List<BasicScanAction> scanActions = extDeviceAPI.getIntegratedScanActions(deviceId, loginContext.getUsername(),
                        loginContext.getAccountID()).stream()
                .filter(BasicScanAction::isEnabled)
                .collect(Collectors.toList());

        int totalActions = scanActions.size();

        // With more than one enabled scan action the user has to select one; a single one is selected directly.
        if (totalActions > 1) {
            // More than one action remains, so the list goes to the view for the user to choose
            // from.
            model.addAttribute(SCAN_ACTIONS_ATTR, scanActions);
            prepareModelForAccountSummary(model, locale, deviceId, messageSource);

            //navigation bar settings
            layoutData.setShowBackButton(true);
            // Back posts to /close on this controller, the same target the disabled-scanning
            // message uses.
            layoutData.setBackTarget(getUriFactory().getScanActionsControllerPath(deviceId) + "/close");
            layoutData.setBackFormMethod(RequestMethod.POST);

            // The back button acts as a home button only in the SCAN workflow.
            layoutData.setHomeBackButton(deviceSession.getDeviceSessionWorkflow() == DeviceSessionWorkflow.SCAN);

            // The logout button is shown only when this device config flag is set; the default is
            // false.
            if (deviceSession.getDeviceConfigBoolean("ext-device.konica-minolta.enable.screen-logout-button", false)) {
                layoutData.setShowLogoutButton(true);
            }

            return PAGE_PATH;
        } else if (totalActions == 1) {
            // The one remaining action is applied at once and its redirect returned, skipping the
            // selection page.
            return selectScanAction(deviceId, scanActions.stream().findFirst().get().getId());
        } else {
            // Reached when every returned action was disabled or none were returned.
            throw new IllegalStateException("User has no scan actions");
        }
    }

    /**
     * The params condition maps this handler only to requests that carry scan-action-id.
     */
    @RequestMapping(path = "/select", params = "scan-action-id", method = RequestMethod.POST)
    public String selectScanAction(
            @PathVariable("deviceId") final long deviceId,
            @RequestParam("scan-action-id") final long actionId
    ) throws ServiceException {
        DeviceSession deviceSession = getDeviceSession(deviceId);
        LoginContext loginContext = deviceSession.getLoginContext();
        logger.debug("Set session work flow option: {}", actionId);

        // Looked up again with the same username and account, so the stored action has full field
        // and settings detail.
        DetailedScanAction detailedScanAction = extDeviceAPI.getIntegratedScanAction(deviceId, loginContext.getUsername(), actionId,
                loginContext.getAccountID());

        // A missing action becomes a ServiceException naming the device session.
        if (detailedScanAction == null) {
            throw new ServiceException(deviceSession.getDisplayName()
                    + "cannot find scan action for id: " + actionId);
        }

        deviceSession.setScanAction(detailedScanAction);

        // The job is initialized after the action is stored and before any field or setting value
        // is written below.
        deviceSession.initScanJob();

        logger.debug("Initializing session scan job fields.");
        // Builds a map from field id to field value; unlike Collectors.toMap, HashMap-based
        // collection accepts null values, and a repeated id keeps the last value.
        deviceSession.setScanJobFieldValues(
                detailedScanAction.getFields().stream().collect(HashMap::new,
                        (map, field) -> map.put(field.getId(), field.getValue()), Map::putAll));

        logger.debug("Initializing session scan job settings.");
        // Each setting's get0() value is stored as a string under its enum's mapping key.
        deviceSession.setScanJobSettingValue(DuplexModeEnum.getMappingKey(),
                detailedScanAction.getSettings().getDuplexMode().get0().toString());
        deviceSession.setScanJobSettingValue(ColorModeEnum.getMappingKey(),
                detailedScanAction.getSettings().getColorMode().get0().toString());
        deviceSession.setScanJobSettingValue(FileTypeEnum.getMappingKey(),
                detailedScanAction.getSettings().getFileType().get0().toString());
        deviceSession.setScanJobSettingValue(DPIEnum.getMappingKey(),
                detailedScanAction.getSettings().getDPI().get0().toString());
        deviceSession.setScanJobSettingValue(OrientationEnum.getMappingKey(),
                detailedScanAction.getSettings().getOrientation().get0().toString());
        deviceSession.setScanJobSettingValue(PaperSizeEnum.getMappingKey(),
                detailedScanAction.getSettings().getPaperSize().get0().toString());

        // Fax actions are those whose type string equals fax_manual or fax_fixed.
        boolean isFaxAction = ScanActionType.fax_manual.toString().equals(detailedScanAction.getType())
                || ScanActionType.fax_fixed.toString().equals(detailedScanAction.getType());
        // The new-document prompt is enabled only when the device config enables it and the action
        // is not a fax; for example, config true with type fax_fixed gives DISABLED.
        deviceSession.setScanJobSettingValue(PromptForNewDocEnum.getMappingKey(),
                readPromptForNewDocConfig(deviceId) && !isFaxAction
                        ? PromptForNewDocEnum.ENABLED.name() : PromptForNewDocEnum.DISABLED.name());
        // Unlike the new-document prompt, the more-pages prompt follows the device config alone,
        // fax or not.
        deviceSession.setScanJobSettingValue(PromptForMorePagesEnum.getMappingKey(),
                readPromptForMultiplePagesConfig(deviceId)
                        ? PromptForMorePagesEnum.ENABLED.name() : PromptForMorePagesEnum.DISABLED.name());

        FileTypeEnum fileType = detailedScanAction.getSettings().getFileType().get0();
        // The keep-single-file choice is recorded only when the session reports that documents of
        // this file type are merged on the server; it is stored with getName() rather than
        // toString().
        if (deviceSession.isMergeScannedDocumentsOnServer(fileType)) {
            deviceSession.setScanJobSettingValue(SingleFileEnum.getMappingKey(),
                    detailedScanAction.getSettings().getKeepSingleFile().get0().getName());
        }

        return "redirect:" + getUriFactory().getScanDetailsControllerPath(deviceId);
    }

    /**
     * Each reader does its own device lookup and throws IllegalArgumentException if no KMExtDevice
     * exists for the id.
     */
    private boolean readPromptForNewDocConfig(final long deviceId) {
        KMExtDevice device = extDeviceAPI.findDevice(deviceId, KMExtDevice.class)
                .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));
        return device.getConfig().isScanPromptCheckboxChecked();
    }

    /**
     * Same lookup as above, reading the additional-pages checkbox instead.
     */
    private boolean readPromptForMultiplePagesConfig(final long deviceId) {
        KMExtDevice device = extDeviceAPI.findDevice(deviceId, KMExtDevice.class)
                .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));
        return device.getConfig().isScanAdditionalPagesCheckboxChecked();
    }
}
