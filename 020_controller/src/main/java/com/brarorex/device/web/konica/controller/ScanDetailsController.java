/*
 * Runs the scan-details screen for one device session. A GET fills the model with the selected
 * scan action's fields, a summary of the current job settings, fax recipient data and the header
 * and footer buttons, then asks the device to set its Start key to the ready state. POST requests
 * save edited job fields into the DeviceSession and redirect to the settings, phonebook,
 * manual-entry or scan-progress page. Recipient deletion goes through FaxRecipientHelper, which
 * rewrites the same session job fields. Setup needs a scan action already stored on the session;
 * if there is none, it logs an error and returns null instead of the page path.
 */
package com.brarorex.device.web.konica.controller;

import biz.papercut.pcng.util.NetworkUtils;
import biz.papercut.pcng.util.tuple.Pair;

import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.controller.helper.FaxRecipientHelper;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.model.ScanActionDetailsForm;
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

@Controller
@RequestMapping("/konica/ioption/{deviceId}/scanDetails")
public class ScanDetailsController extends AbstractScanSettingsController
{
    private final static Logger logger = LoggerFactory.getLogger(ScanDetailsController.class);

    public static final String PAGE_URI = "scanDetails";

    public static final String PAGE_PATH = "konica/" + PAGE_URI;
    /**
     * Key of the file-name entry in the session's scan job fields. setup checks its value for
     * invalid characters, and setJobFieldValue reports whether a request included it.
     */
    public static final String ACTION_FIELD_FILE_NAME = "type-field.filename";

    private final MessageSource messageSource;
    private final KMScanService kmScanService;
    private final FaxRecipientHelper recipientHelper;

    @Autowired
    public ScanDetailsController(MessageSource messageSource, KMScanService kmScanService,
            FaxRecipientHelper recipientHelper)
    {
        this.messageSource = messageSource;
        this.kmScanService = kmScanService;
        this.recipientHelper = recipientHelper;
    }

    /**
     * Steps run in this order: account summary, settings form, buttons, then fax model. After that
     * the Start key state is changed. A failure there is logged only at debug level and the page
     * is still returned.
     */
    @RequestMapping(method = RequestMethod.GET)
    public String setup(@PathVariable long deviceId, Model model, Locale locale,
            @ModelAttribute LayoutData layoutData) throws ServiceException, SetupException
    {
        logger.debug("Setting up scan details page.");

        final DeviceSession deviceSession = getDeviceSession(deviceId);
        if (deviceSession.getScanAction() == null)
        {
            logger.error("No session scan action options on session " + deviceSession);
            return null;
        }

        prepareModelForAccountSummary(model, locale, deviceId, messageSource);

        prepareModelForScanSettingsForm(deviceSession, model, locale, messageSource);
        prepareModelForButtons(model, deviceSession, layoutData);

        FaxRecipientUtils.prepareModelForFaxAction(deviceSession.getScanJobFields(), model,
                deviceSession.getScanAction());

        try
        {
            // Inform device to change "Start key" indicator to blue by
            // changing the hard key "state"
            kmScanService.changeHardKeyState(getDeviceSession(deviceId),
                    OpenApiMessageSpec.StartKeyState.ABLE_TO_ACCEPT);
        }
        catch (SetupException | ServiceException e)
        {
            logger.debug("Error attempting to change hard key state to blue", e);
        }

        return PAGE_PATH;
    }

    /**
     * Returns false when the key is absent. A name is invalid if it contains '/' or '\' on any OS,
     * or if it fails NetworkUtils.isValidFileNameWin on Windows. For example, "scans/today" gives
     * true everywhere, while a null value gives false.
     */
    private boolean checkInvalidFileName(Map<String, String> scanFormFields, String fileNameKey)
    {
        Boolean invalidFileName = Optional.ofNullable(scanFormFields.get(fileNameKey))
                                          .map(fileName -> {
                                              char[] charArray =
                                              { '/', '\\' };

                                              if ((SystemUtils.IS_OS_WINDOWS
                                                      && !NetworkUtils.isValidFileNameWin(
                                                              fileName))
                                                      || StringUtils.containsAny(fileName,
                                                              charArray))
                                              {
                                                  return true;
                                              }

                                              return false;
                                          }).orElse(false);

        return invalidFileName;
    }

    /**
     * Back behaviour depends on how many integrated scan actions are enabled for this user and
     * account. Example: 3 actions with 2 enabled makes back go to the scan-actions list. With 0 or
     * 1 enabled, back instead POSTs to this controller's "/close" path.
     */
    private void prepareModelForButtons(Model model, DeviceSession deviceSession,
            LayoutData layoutData)
    {
        List<BasicScanAction> scanActions = extDeviceAPI.getIntegratedScanActions(
                deviceSession.getDeviceID(), deviceSession.getLoginContext().getUsername(),
                deviceSession.getLoginContext().getAccountID());
        long enabledActionCount = scanActions.stream()
                                             .filter(BasicScanAction::isEnabled)
                                             .count();

        layoutData.setShowBackButton(true);
        if (enabledActionCount > 1)
        {
            layoutData.setBackTarget(
                    getUriFactory().getScanActionsControllerPath(deviceSession.getDeviceID()));
        }
        else
        {
            layoutData.setBackTarget(
                    getUriFactory().getScanDetailsControllerPath(deviceSession.getDeviceID())
                            + "/close");
            layoutData.setBackFormMethod(RequestMethod.POST);

        }

        // Either condition alone shows the logout button: no current device username, or the
        // device config flag. Neither check ever hides the button.
        if (deviceSession.getCurrentDeviceUsername(false) == null)
        {
            layoutData.setShowLogoutButton(true);
        }

        if (deviceSession.getDeviceConfigBoolean(
                "ext-device.konica-minolta.enable.screen-logout-button", false))
        {
            layoutData.setShowLogoutButton(true);
        }

        // Read by the page template to decide whether account confirmation applies on this device.
        model.addAttribute("accountConfirmationEnabled",
                extDeviceAPI.isAccountConfirmationEnabled(deviceSession.getDeviceID()));

        // Footer
        setFooterAttributes(deviceSession, model, true);
    }

    /**
     * Builds the read-only settings summary shown beside the form. Each enum setting is looked up
     * by its mapping key in the session's job settings and rendered with its localized name.
     */
    private void prepareModelForScanSettingsForm(DeviceSession deviceSession, Model model,
            Locale locale, MessageSource messageSource)
    {
        DetailedScanAction scanAction = deviceSession.getScanAction();
        model.addAttribute("actionName", scanAction.getLabel());
        // True for any action type string beginning with "folder"; the template reads it.
        model.addAttribute("scanActionTypeFolder", scanAction.getType().startsWith("folder"));
        model.addAttribute("scanActionFields", scanAction.getFields());
        model.addAttribute("scanActionDetailsForm",
                new ScanActionDetailsForm(deviceSession.getScanJobFields()));

        // The error message is added, but the form is still shown with the stored field values so
        // the user can correct the name.
        if (checkInvalidFileName(deviceSession.getScanJobFields(), ACTION_FIELD_FILE_NAME))
        {
            model.addAttribute("errorMessage",
                    messageSource.getMessage("scan.action.invalid-filename", null, locale));
        }

        Map<String, String> scanJobSettings = deviceSession.getScanJobSettings();
        model.addAttribute("simplexDuplex",
                DuplexModeEnum.getEnum(
                        scanJobSettings.get(DuplexModeEnum.getMappingKey())).getLocalizedName(
                                locale));
        model.addAttribute("colorMode",
                ColorModeEnum.getEnum(
                        scanJobSettings.get(ColorModeEnum.getMappingKey())).getLocalizedName(
                                locale));
        model.addAttribute("fileType",
                FileTypeEnum.getEnum(
                        scanJobSettings.get(FileTypeEnum.getMappingKey())).getLocalizedName(
                                locale));
        // DPI uses no enum lookup: the raw setting value is inserted into the "scan.x-dpi"
        // message.
        model.addAttribute("dpi", messageSource.getMessage("scan.x-dpi",
                new Object[]
                { scanJobSettings.get(DPIEnum.getMappingKey()) }, locale));
        model.addAttribute("orientation",
                OrientationEnum.getEnum(
                        scanJobSettings.get(OrientationEnum.getMappingKey())).getLocalizedName(
                                locale));

        // The stored paper size is matched by enum name against the action's paper-size options,
        // and the label of the first match is shown. If nothing matches, no paperSize attribute is
        // added.
        String paperSize = scanJobSettings.get(PaperSizeEnum.getMappingKey());
        for (Pair<? extends org.apache.commons.lang.enums.Enum, String> item : scanAction.getSettingsOptions()
                                                           .get(PaperSizeEnum.getMappingKey()))
        {
            if (item.get0().getName().equals(paperSize))
            {
                model.addAttribute("paperSize", item.get1());
                break;
            }
        }
    }

    /**
     * The params = "delete" condition routes any POST carrying a delete parameter here instead of
     * to submit. Its value is parsed as the recipient index, so a non-numeric value makes
     * Integer.parseInt throw NumberFormatException. The redirect re-runs setup so the page shows
     * the shortened list.
     */
    @RequestMapping(method = RequestMethod.POST, params = "delete")
    public String delete(@PathVariable long deviceId, @RequestParam String delete)
            throws ServiceException
    {
        recipientHelper.deleteRecipientFromSession(getDeviceSession(deviceId),
                Integer.parseInt(delete));
        return "redirect:" + getUriFactory().getScanDetailsControllerPath(deviceId);
    }

    /**
     * Any button that leaves this page goes through here, so edits are saved first whatever the
     * destination.
     */
    @RequestMapping(method = RequestMethod.POST)
    public String submit(@PathVariable long deviceId,
            ScanActionDetailsForm scanActionDetailsForm,
            @RequestParam(required = false) String settings,
            @RequestParam(required = false) String phonebook,
            @RequestParam(required = false) String manualEntry) throws ServiceException
    {
        final DeviceSession deviceSession = getDeviceSession(deviceId);

        // A null or empty field map leaves the stored values unchanged instead of clearing them.
        if (scanActionDetailsForm.getFields() != null && !scanActionDetailsForm.getFields()
                                                                               .isEmpty())
        {
            deviceSession.setScanJobFieldValues(scanActionDetailsForm.getFields());
        }

        // Only the first button parameter present is acted on, in this order: settings, phonebook,
        // manualEntry. With none of them present, the request goes to scan progress.
        if (settings != null)
        {
            return "redirect:" + getUriFactory().getScanSettingsControllerPath(deviceId);
        }
        else if (phonebook != null)
        {
            return "redirect:" + getUriFactory().getScanPhonebookControllerPath(deviceId);
        }
        else if (manualEntry != null)
        {
            // The back-to parameter carries this page's path so manual entry can return here.
            return "redirect:" + getUriFactory().getScanManualEntryControllerPath(deviceId)
                    + "?back-to=" + getUriFactory().getScanDetailsControllerPath(deviceId);
        }

        return "redirect:" + getUriFactory().getScanProgressControllerPath(deviceId);

    }

    /**
     * Lets the page push field values as JSON without a full form submit. Unlike submit, it stores
     * the given map without an emptiness check.
     */
    @RequestMapping(path = "/setJobFieldValue", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public Boolean setJobFieldValue(@PathVariable long deviceId, @RequestBody ScanActionDetailsForm scanActionDetailsForm)
            throws ServiceException
    {
        final DeviceSession deviceSession = getDeviceSession(deviceId);
        deviceSession.setScanJobFieldValues(scanActionDetailsForm.getFields());

        // Returns true only when the submitted map includes the file-name key; any other field
        // update returns false.
        if (scanActionDetailsForm.getFields().containsKey(ACTION_FIELD_FILE_NAME))
        {
            return true;
        }

        return false;

    }
}
