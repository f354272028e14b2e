/*
 * Shows a blank form for typing a fax recipient by hand and adds the entered recipient to the
 * session's recipient list. The GET builds empty copies of the scan action's fields with fax
 * number and recipient sorted first, and an all-empty form with only the recipient name preset to
 * the configured default. The POST, unless cancelled, reads number, recipient and company from the
 * form and hands them to the shared recipient helper. Both end on the scan details page, where the
 * details controller reads the recipients back from the session.
 */
package com.brarorex.device.web.konica.controller;

import com.google.common.collect.Lists;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.controller.helper.FaxRecipientHelper;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.scan.ScanActionDetailsForm;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.util.FaxRecipientUtils;
import com.brarorex.server.lang.scan.DetailedScanAction;
import com.brarorex.server.lang.scan.ScanActionField;
import com.brarorex.server.lang.service.ConfigManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/konica/ioption/{deviceId}/scanManualEntry")
public class ScanManualEntryController extends AbstractScanSettingsController {
	private static final Logger logger = LoggerFactory.getLogger(ScanManualEntryController.class);
	private final FaxRecipientHelper faxRecipientHelper;
	private final ConfigManager configManager;

	public static final String PAGE_URI  = "scanManualEntry";
	public static final String PAGE_PATH = "konica/" + PAGE_URI;

	@Autowired
	public ScanManualEntryController( ConfigManager configManager, FaxRecipientHelper faxRecipientHelper ) {
		this.faxRecipientHelper = faxRecipientHelper;
		this.configManager = configManager;
	}
	


	/**
	 * Renders the entry page, or logs an error and returns null if the session has no scan action.
	 */
	@RequestMapping(method = RequestMethod.GET)
	public String setup(
			@PathVariable final long deviceId,
			final Model model,
			final Locale locale,
			@ModelAttribute final LayoutData layoutData)
			throws ServiceException {
		logger.debug("Setting up scan manual entry page.");

		// Getting the session
		final DeviceSession deviceSession = getDeviceSession(deviceId);

		if (deviceSession.getScanAction() == null) {
			logger.error("No session scan action options on session {}", deviceSession);
			return null;
		}

        layoutData.setShowBackButton( true );
		// Back always returns to the scan details page; no recipient is added.
		layoutData.setBackTarget( getUriFactory().getScanDetailsControllerPath(deviceSession.getDeviceID()) );

		if ( deviceSession.getDeviceConfigBoolean( "ext-device.konica-minolta.enable.screen-logout-button", false ) ) {
			layoutData.setShowLogoutButton( true );
		}

		final DetailedScanAction scanAction = deviceSession.getScanAction();
		model.addAttribute("actionName", scanAction.getLabel());

		// Blank copies of the fields, with the fax number and recipient first,
		// so the actual scan action fields are not modified.
		final Set<ScanActionField> fields = scanAction.getFields();
		final List<ScanActionField> blankFields = Lists.newArrayList();
		fields.forEach( f -> {
			// Each copy keeps id, editable flag and label but an empty value, so nothing typed
			// before shows up.
			blankFields.add(new ScanActionField(f.getId(), f.isEditable(), f.getLabel(), ""));
		});

		// Fax number sorts before all, then fax recipient; the rest compare equal, so the stable
		// list sort keeps the order the set gave them, e.g. [company, recipient, number] becomes
		// [number, recipient, company].
		blankFields.sort( (field1, field2) -> {
			if (field1.getId().equals("type-field.fax-number"))
				return -1;
			if (field2.getId().equals("type-field.fax-number"))
				return 1;

			if (field1.getId().equals("type-field.fax-recipient"))
				return -1;
			if (field2.getId().equals("type-field.fax-recipient"))
				return 1;

			return 0;
		});
		model.addAttribute("scanActionFields", blankFields);


		final Map<String, String> scanJobFields = new HashMap<>(deviceSession.getScanJobFields());
		// Only existing keys get new values, which changes no map structure, so writing during the
		// iteration is allowed; every field binds empty in the form.
		scanJobFields.forEach((k,v) -> {
			scanJobFields.put(k, "");
		});

		// Preset after the blanking, so the default name is the one value not cleared.
		scanJobFields.put( "type-field.fax-recipient", FaxRecipientUtils.getConfiguredDefaultRecipientName( configManager ) );

		model.addAttribute("scanActionDetailsForm", new ScanActionDetailsForm(scanJobFields ) );

		return PAGE_PATH;
	}



	/**
	 * @param scanActionDetailsForm
	 *            - the form holding the values set by the user
	 * @param cancel
	 *            - if the user pressed the cancel button (this pointer is NOT
	 *            null if so)
	 * @return The next page to display.
	 * @throws ServiceException
	 */
	@RequestMapping(method = RequestMethod.POST)
	public String submit(
			@PathVariable final long deviceId,
			final ScanActionDetailsForm scanActionDetailsForm,
			@RequestParam(required = false) final String cancel)
			throws ServiceException
	{
		// Missing form fields become empty strings, so the helper always gets non-null number,
		// recipient and company.
		if (cancel == null ) {
			final DeviceSession deviceSession = getDeviceSession(deviceId);

			final String faxNumber = scanActionDetailsForm.getFields().getOrDefault("type-field.fax-number", "");
			final String faxRecipient = scanActionDetailsForm.getFields().getOrDefault("type-field.fax-recipient", "");
			final String faxCompany = scanActionDetailsForm.getFields().getOrDefault("type-field.fax-company", "");

			faxRecipientHelper.addNewRecipientToSession( configManager, deviceSession, faxRecipient, faxNumber, faxCompany );
		}

		return "redirect:" + getUriFactory().getScanDetailsControllerPath(deviceId);
	}
}
