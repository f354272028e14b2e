/*
 * Handles GET /{deviceId}/zero-stop by showing the Ricoh zero-stop page. It adds the currency
 * format symbols for the request locale and an overdraft limit derived from the session user's
 * credit and balance. Unlike the other Ricoh controllers, it takes the concrete Ricoh resources
 * and style types rather than @Ricoh-qualified interfaces.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.DeviceController;
import com.brarorex.device.web.ricoh.resource.RicohDeviceResources;
import com.brarorex.device.web.ricoh.resource.RicohDeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

@RicohController
public class RicohZeroStoppedController extends DeviceController {

    private static final Logger logger = LoggerFactory.getLogger(RicohZeroStoppedController.class);
    private static final String ZERO_STOP_TEMPLATE = "ricoh/zero-stop";
    private static final String ATTR_CURRENCY_SYMBOLS = "currencySymbols";
    private static final String ATTR_OVERDRAFT_LIMIT = "overdraftLimit";

    @Autowired
    public RicohZeroStoppedController(final ExtDeviceAPI extDeviceAPI,
                                      final RicohDeviceResources resources,
                                      final RicohDeviceStyle style,
                                      final MessageSource messageSource,
                                      final UserSession userSession,
                                      final EventBus eventBus,
                                      final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    @GetMapping("/{deviceId}/zero-stop")
    public String show(@PathVariable final long deviceId, final Model model, final Locale locale) {

        logger.debug("Job successfully stopped. Showing zero-stop page for device {}.", deviceId);
        // The symbols are looked up for the locale Spring resolves for this request.
        model.addAttribute(ATTR_CURRENCY_SYMBOLS, extDeviceAPI.getCurrencyFormatSymbols(locale));

        // The limit starts at zero, so a session with no username gets 0 without a server call.
        double overdraftLimit = 0d;
        if (userSession.getUsername() != null) {
            // The device ID comes from the path, not from the session.
            final AvailableCreditAndBalance availableCreditAndBalance =
                    extDeviceAPI.getAvailableCreditAndBalance(deviceId,
                            userSession.getUsername(), userSession.getSharedAccountId());

            // Compute overdraft limit
            overdraftLimit = availableCreditAndBalance.isRestricted() ?
                    Math.max(
                            0d,
                            availableCreditAndBalance.getAvailableCredit() - availableCreditAndBalance.getBalance()
                    ) : 0d;
        }
        // This is always a number of 0 or more, never null. Examples: a restricted user with
        // available credit 15 and balance 5 gets 10. A restricted user with credit 3 and balance 5
        // gets -2, which is clamped to 0. An unrestricted user gets 0.
        model.addAttribute(ATTR_OVERDRAFT_LIMIT, overdraftLimit);

        // This template name is returned on every call, whether or not a user is logged in.
        return ZERO_STOP_TEMPLATE;
    }
}
