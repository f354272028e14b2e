/*
 * Handles the device's unlock step once the user session is authenticated. unlockDevice saves the
 * session with the security provider, then posts a DeviceUnlockedEvent with any selected account
 * details. It then fills the model for the unlock page template with the session token, app name,
 * initial screen, input-lock flag and a user principal. The custom-app endpoint records a chosen
 * custom service and redirects to unlock, and unlockDevice reads the choice back through
 * getSelectedService. Two extra model attributes, the return-to target and whether a device
 * session exists, are added for every request this controller handles. The unlock itself is
 * completed by a client-side request from that page.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.UnlockDeviceController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.FujiFilmSecurityProvider;
import com.brarorex.device.web.fujifilm.event.DeviceUnlockedEvent;
import com.brarorex.device.web.fujifilm.soap.FujiFilmCustomServices;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.fujifilm.util.UserPrincipalFactory;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.SharedAccount;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The Controller to unlock / authenticate the device.
 */

@FujiFilmController
public class FujiFilmUnlockDeviceController extends UnlockDeviceController {

	private static final Logger logger = LoggerFactory.getLogger(FujiFilmUnlockDeviceController.class);

	private static final String CUSTOM_APP_SELECTED_URI = "/{deviceId}/custom-app";

	/**
	 * Public name of the model attribute that getReturnToAttr fills with the place to go after
	 * unlocking.
	 */
	public static final String RETURN_AFTER_UNLOCK_ATTR = "unlockTo";
	private static final String AUTHENTICATED_ATTR = "authenticated";

	/**
	 * If the device should have its admin/home button disabled (.e.g only one authenticated user).
	 */
	protected static final String LOCK_INPUT_ATTR = "fbLockInput";
	protected static final String INITIAL_SCREEN_ATTR = "fbInitialScreen";

	private static final String UNLOCK_PAGE_TEMPLATE = "fb/unlock";
	/**
	 * Public name of the model attribute that carries the principal built in unlockDevice.
	 */
	public static final String USER_PRINCIPAL_ATTR = "fbUserPrincipal";

	private static final String APP_NAME_ATTR = "fbAppName";
	private static final String SESSION_TOKEN_ATTR = "sessionToken";
	private static final String PLUGIN_NAME_ATTR = "pluginName";
	private final FujiFilmSecurityProvider securityProvider;
	private final FujiFilmUtils fujiFilmUtils;
	private final FujiFilmCustomServices fujiFilmCustomServices;
	private final UserPrincipalFactory userPrincipalFactory;

	@Autowired
	public FujiFilmUnlockDeviceController(final ExtDeviceAPI extDeviceAPI,
			@FujiFilm final DeviceResources resources,
			@FujiFilm final DeviceStyle style,
			final MessageSource messageSource,
			final UserSession userSession,
			final EventBus eventBus,
			final ResourceConfig resourceConfig,
			final FujiFilmSecurityProvider securityProvider,
			final FujiFilmUtils fujiFilmUtils,
			final UserPrincipalFactory userPrincipalFactory,
			final FujiFilmCustomServices fujiFilmCustomServices) {
		super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);

		this.securityProvider = securityProvider;
		this.fujiFilmUtils = fujiFilmUtils;
		this.userPrincipalFactory = userPrincipalFactory;
		this.fujiFilmCustomServices = fujiFilmCustomServices;
	}

	/**
	 * Controller to handle when the admin selects an app/custom-service
	 */
	@PostMapping(path = CUSTOM_APP_SELECTED_URI, params = "custom-service-key")
	public String selectCustomApp(@PathVariable("deviceId") @DeviceId final long deviceId,
								  @RequestParam("custom-service-key") final String customService) {
		// The params condition means this mapping only matches POSTs that carry
		// custom-service-key. The relative redirect then sends the browser back to the unlock
		// page, where unlockDevice reads the selection.
		this.fujiFilmCustomServices.selectCustomService(customService);
		return "redirect:unlock";
	}

	@Override
	protected String getUnlockDeviceScreenTemplate(final long deviceId) {
		return UNLOCK_PAGE_TEMPLATE;
	}

	@Override
	protected void unlockDevice(final long deviceId, final Model model) {
		// The same token goes to the page and into the unlock event, so both refer to one saved
		// session.
		final String sessionToken = this.securityProvider.saveSession(this.userSession);
		model.addAttribute(SESSION_TOKEN_ATTR, sessionToken);

		// now log the login to job log
		this.getUserSession().getSelectedAccountDetails().ifPresent(details -> {
			// The event is posted only when account details were selected. A null invoiced flag is
			// treated as false. The shared account id stays null when no shared account is set,
			// and the event then reports it as an empty Optional.
			final boolean isInvoiced = Optional.ofNullable(details.isInvoiced()).orElse(false);
			final Long sharedAccountId = Optional.ofNullable(details.getSharedAccount())
					.map(SharedAccount::getAccountId)
					.orElse(null);
			eventBus.post(new DeviceUnlockedEvent(deviceId, sessionToken, sharedAccountId, details.getComment(), isInvoiced));
		});

		//if there is a custom app selected, use that
		final Map.Entry<String, String> customService = this.fujiFilmCustomServices.getSelectedService(this.getUserSession().getDeviceId());
		if (customService != null) {
			model.addAttribute(APP_NAME_ATTR, customService.getKey());
			model.addAttribute(INITIAL_SCREEN_ATTR, customService.getValue());
		} else {
			// Fallback when no custom service is selected: a fixed app name and the initial screen
			// configured for this device.
			model.addAttribute(APP_NAME_ATTR, "AIP_52050");
			model.addAttribute(INITIAL_SCREEN_ATTR, fujiFilmUtils.getInitialScreen(deviceId));
		}

		model.addAttribute(PLUGIN_NAME_ATTR, "52051-biz.papercut.pcng.ext.device.fb.aip.login");
		model.addAttribute(LOCK_INPUT_ATTR, this.fujiFilmUtils.isLockInput(deviceId));
		// The selected shared account is passed as null when the session has none selected.
		model.addAttribute(USER_PRINCIPAL_ATTR,
				this.userPrincipalFactory.createUserPrincipal(deviceId, this.userSession.getUsername(),
						this.userSession.getSharedAccountId(),
						this.userSession.getSelectedSharedAccount().orElse(null)));
		logger.debug("Unlocking Fuji Film devices requires a client-side request");
	}

	@ModelAttribute(RETURN_AFTER_UNLOCK_ATTR)
	public String getReturnToAttr() {
		return userSession.getReturnToAfterUnlock().orElse(null);
	}

	@ModelAttribute(AUTHENTICATED_ATTR)
	public boolean getUnlockedAttr() {
		return this.securityProvider.hasDeviceSession(userSession.getDeviceId());
	}
}
