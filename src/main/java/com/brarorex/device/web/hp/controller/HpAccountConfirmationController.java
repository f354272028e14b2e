/*
 * Tailors the shared account-confirmation step to devices using the @Hp resources and style. The
 * constructor passes its dependencies up to AccountConfirmationController. The overridden
 * requireAccountConfirmationPage chooses between the inherited rule and an account-selection rule
 * by looking up the current session's device as an HpOxpEntExtDevice and reading its kiosk flag.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.AccountConfirmationController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpOxpEntExtDevice;
import com.brarorex.device.web.hp.ui.HpUiContextCache;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.TransactionHelper;

import java.util.Locale;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@HpController
public class HpAccountConfirmationController extends AccountConfirmationController {

    /**
     * Message key resolved through the inherited getMessage; the resulting text changes only with
     * the locale.
     */
    private static final String ACCOUNT_CONFIRM_MESSAGE_KEY = "device.web.confirm";

    @Autowired
    public HpAccountConfirmationController(final ExtDeviceAPI extDeviceAPI,
                                           @Hp final DeviceResources resources,
                                           @Hp final DeviceStyle style,
                                           final MessageSource messageSource,
                                           final UserSession userSession,
                                           final EventBus eventBus,
                                           final ResourceConfig resourceConfig,
                                           final TransactionHelper transactionHelper,
                                           final HpUiContextCache uiContextCache) {

        super(extDeviceAPI,
            resources,
            style,
            messageSource,
            userSession,
            eventBus,
            resourceConfig,
            transactionHelper);
    }

    /**
     * When isKioskModeEnabled() is true the base decision is returned unchanged. Otherwise the
     * page is required exactly when isAccountSelectionRequired() is false, so a session that still
     * needs account selection gets false here.
     */
    @Override
    protected boolean requireAccountConfirmationPage() {
        // In kiosk mode use the default behaviour; otherwise show the confirmation page
        // only when no account selection is required.
        if (isKioskModeEnabled()) {
            return super.requireAccountConfirmationPage();
        } else {
            return !isAccountSelectionRequired();
        }
    }

    protected String getAccountConfirmMessage(final Locale locale, final String returnToPage) {
        return getMessage(ACCOUNT_CONFIRM_MESSAGE_KEY, locale);
    }

    /**
     * Looks up the device by the id held in the user session, so it relies on the session being
     * populated for the current request. An empty lookup counts as kiosk mode off, which sends
     * requireAccountConfirmationPage to the account-selection rule.
     */
    private boolean isKioskModeEnabled() {
        final Optional<HpOxpEntExtDevice> device = extDeviceAPI.findDevice(userSession.getDeviceId(), HpOxpEntExtDevice.class);
        return device.isPresent() && device.get().isKioskModeEnabled();
    }
}
