/*
 * Backs the scan details page for a chosen scan action on a device session. A GET builds the
 * model: account summary, a form of the job field values, localized summaries of the current scan
 * settings, back and logout button layout, and the start hard key state. POSTs save the edited
 * field values into the session and then redirect by which button was pressed: settings,
 * phonebook, manual fax entry, a table option picker, or the progress page. A JSON endpoint saves
 * field values without a page change, and a delete POST removes a fax recipient by index. Every
 * handler reads and writes the same per-device session.
 */
package com.brarorex.device.web.konica.controller;

import biz.papercut.pcng.util.NetworkUtils;
import biz.papercut.pcng.util.tuple.Pair;

import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.controller.helper.FaxRecipientHelper;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.scan.ScanActionDetailsForm;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.service.KMScanService;
import com.brarorex.device.web.util.FaxRecipientUtils;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.scan.BasicScanAction;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DetailedScanAction;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.OrientationEnum;
import com.brarorex.server.lang.scan.ScanActionType;
import com.brarorex.server.lang.scan.template.Field;
import com.brarorex.server.lang.scan.template.TableOptionField;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/konica/ioption/{deviceId}/scanDetails")
public class ScanDetailsController extends AbstractScanSettingsController {

    private static final Logger logger
            = LoggerFactory.getLogger(ScanDetailsController.class);

    /**
     * Path segment of this page; the view name below is built from it.
     */
    public static final String PAGE_URI = "scanDetails";
    public static final String PAGE_PATH = "konica/" + PAGE_URI;
    /**
     * Job field key of the scan file name; it is checked for bad characters on setup and reported
     * back by setJobFieldValue.
     */
    public static final String ACTION_FIELD_FILE_NAME = "type-field.filename";

    private final MessageSource messageSource;
    private final KMScanService kmScanService;
    private final FaxRecipientHelper recipientHelper;

    @Autowired
    public ScanDetailsController(
            final MessageSource messageSource,
            KMScanService kmScanService,
            FaxRecipientHelper recipientHelper
    ) {
        this.messageSource = messageSource;
        this.kmScanService = kmScanService;
        this.recipientHelper = recipientHelper;
    }

    /**
     * Renders the details page, or logs an error and returns null if the session has no scan
     * action chosen yet.
     */
    @RequestMapping(method = RequestMethod.GET)
    public String setup(
            @PathVariable final long deviceId,
            final Model model,
            final Locale locale,
            @ModelAttribute final LayoutData layoutData)
            throws ServiceException {
        logger.debug("Setting up scan details page.");

        // Getting the session
        final DeviceSession deviceSession = getDeviceSession(deviceId);
        if (deviceSession.getScanAction() == null) {
            logger.error("No session scan action options on session {}",
                    deviceSession);
            return null;
        }

        prepareModelForAccountSummary(model, locale, deviceId, messageSource);
        prepareModelForScanSettingsForm( deviceSession, model, locale, messageSource   );
        prepareModelForButtons( model,  deviceSession, layoutData  );
        FaxRecipientUtils.prepareModelForFaxAction( deviceSession.getScanJobFields(), model, deviceSession.getScanAction());

        try {
            // The start key is disabled only for a manual fax action with no recipient yet, so the
            // user must add one before scanning; every other case enables it.
            if ( (ScanActionType.fax_manual.name().equals( deviceSession.getScanAction().getType()) ) && !recipientHelper.hasRecipientInSession( deviceSession ) ) {
                // No manual entries so disable the hard key.
                kmScanService.changeHardKeyState( getDeviceSession( deviceId ), OpenApiMessageSpec.StartKeyState.UNABLE_TO_ACCEPT);
            } else {
                kmScanService.changeHardKeyState( getDeviceSession( deviceId ), OpenApiMessageSpec.StartKeyState.ABLE_TO_ACCEPT);
            }
        } catch (SetupException | ServiceException e) {
            // Failing to change the key state is not fatal; the page is still shown.
            logger.debug("Error attempting to change hard key state to blue", e);
        }

        return PAGE_PATH;
    }

    /**
     * True only when a file name value is present and either contains '/' or '\' on any OS, or
     * fails the Windows name check when running on Windows; for example "scan/1" gives true
     * everywhere, and a missing value gives false.
     */
    private boolean checkInvalidFileName(final Map<String, String> scanFormFields, final String fileNameKey) {
        return Optional.ofNullable( scanFormFields.get(fileNameKey) ).map(fileName -> {
            final char[] charArray = {'/','\\'};
            return (SystemUtils.IS_OS_WINDOWS && !NetworkUtils.isValidFileNameWin(fileName)) || StringUtils.containsAny(fileName, charArray);
        }).orElse(false);
    }

    /**
     * Sets back and logout buttons and footer on the shared layout data; needs the session's login
     * context for the action lookup.
     */
    private void prepareModelForButtons(
            final Model model,
            final DeviceSession deviceSession,
            final LayoutData layoutData) {

        List<BasicScanAction> scanActions = extDeviceAPI.getIntegratedScanActions(deviceSession.getDeviceID(), deviceSession.getLoginContext().getUsername(), deviceSession.getLoginContext().getAccountID());
        // Counts only enabled actions, since disabled ones are not offered on the actions list.
        final long enabledActionCount = scanActions.stream().filter(BasicScanAction::isEnabled).count();

        layoutData.setShowBackButton( true );

        // With 2 or more enabled actions, back returns to the list to pick another; with 1 or 0
        // there is nothing to pick, so back POSTs to the close path instead.
        if ( enabledActionCount > 1 ) {
            layoutData.setBackTarget( getUriFactory().getScanActionsControllerPath(deviceSession.getDeviceID()));
        } else {
            // Close the job app.
            layoutData.setBackTarget(getUriFactory().getScanDetailsControllerPath(deviceSession.getDeviceID()) + "/close");
            layoutData.setBackFormMethod( RequestMethod.POST );
        }

        // Logout is shown when no device username is known for the session, or when the device
        // config turns it on below; either one alone is enough.
        if ( deviceSession.getCurrentDeviceUsername( false ) == null ) {
            layoutData.setShowLogoutButton( true );
        }

        if ( deviceSession.getDeviceConfigBoolean( "ext-device.konica-minolta.enable.screen-logout-button", false ) ) {
            layoutData.setShowLogoutButton( true );
        }


        model.addAttribute("accountConfirmationEnabled",
                extDeviceAPI.isAccountConfirmationEnabled(deviceSession.getDeviceID()));

        setFooterAttributes(deviceSession, model, true);
    }

    /**
     * Fills the form and the settings summary from the session's scan action, job fields and job
     * settings.
     */
    private void prepareModelForScanSettingsForm(
            final DeviceSession deviceSession,
            final Model model,
            final Locale locale,
            final MessageSource messageSource) {

        final DetailedScanAction scanAction = deviceSession.getScanAction();
        model.addAttribute("actionName", scanAction.getLabel());

        model.addAttribute("scanActionTypeFolder", scanAction.getType().startsWith("folder"));
        model.addAttribute("scanActionFields", scanAction.getAllFields() );

        // A copy, so the display values put in below do not replace the real values held in the
        // session.
        Map<String, String> jobFields = new HashMap<>(deviceSession.getScanJobFields());

        for (Field field : scanAction.getAllFields()) {
            if ((Object) field instanceof TableOptionField) {
                // Table option fields show a label, not a stored value: a job field
                // "<id>_displayValue" wins, else the field's own display value; for id "dept" with
                // "dept_displayValue"="Sales", the form shows "Sales".
                jobFields.put(field.getId(),
                        jobFields.get(field.getId() + "_displayValue") != null
                                ? jobFields.get(field.getId() + "_displayValue")
                                : ((TableOptionField) (Object) field).getDisplayValue());
            }
        }

        model.addAttribute("scanActionDetailsForm", new ScanActionDetailsForm(jobFields ) );

        // check for the usage of unsupported characters for the file being scanned but check the operating system.
        if ( checkInvalidFileName(deviceSession.getScanJobFields(), ACTION_FIELD_FILE_NAME) ) {
            model.addAttribute("errorMessage", messageSource.getMessage("scan.action.invalid-filename", null, locale));
        }

        final Map<String, String> scanJobSettings = deviceSession.getScanJobSettings();

        model.addAttribute("simplexDuplex", DuplexModeEnum.getEnum(scanJobSettings.get(DuplexModeEnum.getMappingKey())).getLocalizedName(locale));
        model.addAttribute("colorMode", ColorModeEnum.getEnum(scanJobSettings.get(ColorModeEnum.getMappingKey())).getLocalizedName(locale));
        model.addAttribute("fileType", FileTypeEnum.getEnum(scanJobSettings.get(FileTypeEnum.getMappingKey())).getLocalizedName(locale));
        // DPI has no enum label here; the raw setting value is put into the localized "scan.x-dpi"
        // message.
        model.addAttribute("dpi", messageSource.getMessage("scan.x-dpi", new Object[]{scanJobSettings.get(DPIEnum.getMappingKey())}, locale));
        model.addAttribute("orientation", OrientationEnum.getEnum(scanJobSettings.get(OrientationEnum.getMappingKey())).getLocalizedName(locale));

        final String paperSize = scanJobSettings.get(PaperSizeEnum.getMappingKey());
        // Finds the paper size option whose enum name equals the current setting and shows its
        // paired label; if none match, no paperSize attribute is added.
        for (final Pair<? extends org.apache.commons.lang.enums.Enum, String> item: (List<Pair<? extends org.apache.commons.lang.enums.Enum, String>>) (List) scanAction.getSettingsOptions().get(PaperSizeEnum.getMappingKey())) {
            if (item.get0().getName().equals(paperSize)) {
                model.addAttribute("paperSize", item.get1());
                break;
            }
        }
    }

    /**
     * Handles the delete button, whose value is the recipient index; a non-numeric value makes
     * Integer.parseInt throw NumberFormatException before anything is removed.
     */
    @RequestMapping(method= RequestMethod.POST, params = "delete")
    public String delete(
            @PathVariable final long deviceId, @RequestParam final String delete) throws ServiceException {

        recipientHelper.deleteRecipientFromSession( getDeviceSession( deviceId ), Integer.parseInt( delete ));
        return "redirect:" + getUriFactory().getScanDetailsControllerPath(deviceId);
    }


    /**
     * Saves the posted field values and picks the next page; the checks run in a fixed order, so
     * if several button params are present the first one wins.
     */
    @RequestMapping(method = RequestMethod.POST)
    public String submit(
            @PathVariable final long deviceId,
            final ScanActionDetailsForm scanActionDetailsForm,
            @RequestParam(required = false) final String settings,
            @RequestParam(required = false) final String phonebook,
            @RequestParam(required = false) final String manualEntry,
            @RequestParam(required = false) final String scanFieldId,
            final RedirectAttributes redirectAttrs
    ) throws ServiceException {

        final DeviceSession deviceSession = getDeviceSession(deviceId);
        // Values are stored only when the form sent some, so a post without fields keeps the
        // values already in the session.
        if (scanActionDetailsForm.getFields() != null && !scanActionDetailsForm.getFields().isEmpty()) {
            deviceSession.setScanJobFieldValues(scanActionDetailsForm.getFields());
        }

        if (settings != null) {
            return "redirect:" + getUriFactory().getScanSettingsControllerPath(deviceId);
        }
        if (phonebook != null) {
            return "redirect:" + getUriFactory().getScanPhonebookControllerPath(deviceId);
        }

        // Fax manual entry and table option selection.
        if (manualEntry != null) {
            return "redirect:" + getUriFactory().getScanManualEntryControllerPath(deviceId);
        }
        if (scanFieldId != null) {
            // Passed as a query parameter on the redirect so the table option page knows which
            // field to edit.
            redirectAttrs.addAttribute("fieldId", scanFieldId);
            return "redirect:" + getUriFactory().getScanTableOptionControllerPath(deviceId);
        }
        // No navigation button was pressed, so the scan goes on to the progress page.
        return "redirect:" + getUriFactory().getScanProgressControllerPath(deviceId);
    }

    /**
     * Called with a JSON body to save field values in place; the result tells the caller whether
     * the file name field was among them.
     */
    @RequestMapping(path="/setJobFieldValue", method=RequestMethod.POST, produces="application/json" )
    @ResponseBody
    public Boolean setJobFieldValue(
            @PathVariable final long deviceId,
            @RequestBody final ScanActionDetailsForm scanActionDetailsForm
    ) throws ServiceException {
        final DeviceSession deviceSession = getDeviceSession(deviceId);

        deviceSession.setScanJobFieldValues(scanActionDetailsForm.getFields());
        return scanActionDetailsForm.getFields().containsKey(ACTION_FIELD_FILE_NAME);
    }
}
