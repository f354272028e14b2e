/*
 * Lists fax contacts from the user's phonebook for the current scan action and adds a picked
 * contact to the session as a fax recipient. The GET looks up contacts by username, scan action id
 * and search text, caps the list at a configured limit, and falls back to a no-contacts message or
 * a generic error message instead of failing the page. A back target attribute pointing at the
 * scan details page is added to every request's model. The POST passes the chosen contact to the
 * shared recipient helper and redirects to scan details.
 */
package com.brarorex.device.web.konica.controller;

import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.controller.helper.FaxRecipientHelper;
import com.brarorex.device.web.konica.model.LayoutData;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.server.lang.User;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.fax.FaxContact;
import com.brarorex.server.lang.service.ConfigManager;
import com.brarorex.server.lang.service.UserManager;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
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

/**
 * Controls the controlled fax phonebook page submission and navigation.
 */
@Controller
@RequestMapping("/konica/ioption/{deviceId}/phonebook")
public class ScanPhonebookController extends AbstractController
{
	private static final Logger logger = LoggerFactory.getLogger(ScanPhonebookController.class );

	public static final String PAGE_PATH = "konica/phonebook";
	public static final String PAGE_URI = "phonebook";

	/**
	 * Model attribute names shared with the phonebook view.
	 */
	protected static final String CONTACTS_ATTR = "contacts";
	protected static final String SCAN_ACTION_ID_ATTR = "scanActionId";
	protected static final String SEARCH_TEXT_ATTR = "searchText";
	protected static final String ERROR_ATTR = "error";
	protected static final String BACK_TARGET_ATTR = "backTarget";
	private static final String NO_CONTACTS_MESSAGE_ATTR = "noContacts";
	private static final String LIST_OVER_LIMIT_ATTR = "listOverLimit";
	private static final String CONTACT_LIST_LIMIT_ATTR = "contactListLimit";

	private final ExtDeviceAPI extDeviceAPI;
	private final MessageSource messageSource;
	private final UserManager userManager;
	private final FaxRecipientHelper faxRecipientHelper;
	private final ConfigManager configManager;

	@Autowired
	public ScanPhonebookController( final ExtDeviceAPI extDeviceAPI, MessageSource messageSource, UserManager userManager, FaxRecipientHelper faxRecipientHelper, ConfigManager configManager ) {

		this.extDeviceAPI = extDeviceAPI;
		this.messageSource = messageSource;
		this.userManager = userManager;
		this.faxRecipientHelper = faxRecipientHelper;
		this.configManager = configManager;
	}

	/**
	 * Spring runs this before each handler here, so the model always holds a back target to the
	 * scan details page.
	 */
	@ModelAttribute(BACK_TARGET_ATTR)
	public String getBackTargetAttr(@PathVariable("deviceId") final long deviceId) {

		return getUriFactory().getScanDetailsControllerPath(deviceId);
	}


	@RequestMapping( method = RequestMethod.GET )
	public String showPhonebook(
			final Locale locale,
			final Model model,

			@PathVariable("deviceId") @DeviceId final long deviceId,
			@RequestParam( value = "search-text", defaultValue = "") String searchText,
			@ModelAttribute final LayoutData layoutData
	)
			throws ServiceException
	{
		final DeviceSession deviceSession = getDeviceSession(deviceId);

		String currentUsername = deviceSession.getLoginContext().getUsername();
		// The phonebook is tied to a scan action, so a session with none throws
		// NullPointerException here, before any lookup.
		final long scanActionId = Objects.requireNonNull(deviceSession.getScanAction()).getId();

		logger.debug( "-- phonebook : deviceId '{}'  username '{}' scanActionId '{}'", deviceId, currentUsername, scanActionId );

		try
		{
			final List<FaxContact> allContacts = extDeviceAPI.getFaxPhonebook(currentUsername, scanActionId, searchText);
			// Contact display limit from config, 50 when not set.
			final int maxCount = configManager.getIntegerWithDefault("system.scan.fax.contact.max-limit", 50);

			if (allContacts != null && !allContacts.isEmpty())
			{
				// Over the limit the list is cut and flagged; e.g. 73 contacts with limit 50 shows
				// the first 50, with listOverLimit true and contactListLimit 50.
				if (allContacts.size() > maxCount) {
					model.addAttribute(LIST_OVER_LIMIT_ATTR, true);

					final List<FaxContact> limitedContacts = allContacts.stream().limit(maxCount).collect(Collectors.toList());
					model.addAttribute(CONTACTS_ATTR, limitedContacts);

					model.addAttribute(CONTACT_LIST_LIMIT_ATTR, maxCount);
				} else {
					model.addAttribute(CONTACTS_ATTR, allContacts);
				}
			}
			else
			{
				// The no-contacts message includes the user's email; an unknown user gives an
				// empty string in its place.
				User user = userManager.getUser(currentUsername);
				String email = user != null ? user.getEmail() : "";

				model.addAttribute(NO_CONTACTS_MESSAGE_ATTR, messageSource.getMessage("phonebook-selection.no-contacts-found", new Object[] {email}, locale));
			}
		}
		catch (final Exception exception)
		{
			logger.error("Error retrieving contacts for user {}, scan action {}, device {}", currentUsername, scanActionId, deviceId);
			logger.error( "Stacktrace: ", exception );
			model.addAttribute(ERROR_ATTR, messageSource.getMessage("phonebook-selection.generic-error", null, locale));
		}

		model.addAttribute(SCAN_ACTION_ID_ATTR, scanActionId);
		model.addAttribute(SEARCH_TEXT_ATTR, searchText);

		if ( deviceSession.getDeviceConfigBoolean( "ext-device.konica-minolta.enable.screen-logout-button", false ) ) {
			layoutData.setShowLogoutButton( true );
		}

		return "konica/scanPhonebook";
	}


	/**
	 * The contact params are optional and may reach the helper as null; the user always returns to
	 * scan details.
	 */
	@RequestMapping(method = RequestMethod.POST)
	public String selectContact(
			@PathVariable(name = "deviceId") @DeviceId final long deviceId,
			@RequestParam(name = "fax-number", required = false) final String faxNumber,
			@RequestParam(name = "fax-recipient", required = false) final String faxRecipient,
			@RequestParam(name = "fax-company", required = false) final String faxCompany
	)
			throws ServiceException
	{
		final DeviceSession deviceSession = getDeviceSession(deviceId);
		faxRecipientHelper.addNewRecipientToSession( configManager, deviceSession, faxRecipient, faxNumber, faxCompany );
		return "redirect:" + getUriFactory().getScanDetailsControllerPath(deviceId);
	}
}
