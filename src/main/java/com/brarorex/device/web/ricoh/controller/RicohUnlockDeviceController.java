/*
 * Serves the Ricoh unlock screen on top of the shared unlock controller. When a user unlocks the
 * device, it reports a logged-in status to the server, resets the device locale, and puts the user
 * and account details into the model. A separate @ModelAttribute method runs before every handler
 * and adds the available credit and restriction flag, or nulls when the session has no username.
 * The base class calls the template and unlock hooks.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.UnlockDeviceController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.ricoh.RicohDeviceLocale;
import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.device.web.session.ChargingSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;

@RicohController
public class RicohUnlockDeviceController extends UnlockDeviceController {

    private static final Logger logger = LoggerFactory.getLogger(RicohUnlockDeviceController.class);
    /**
     * Returned for every device ID by getUnlockDeviceScreenTemplate.
     */
    private static final String UNLOCK_PAGE_TEMPLATE = "ricoh/unlock";
    /**
     * These keys name the model attributes filled by unlockDevice.
     */
    private static final String ATTR_USER_NAME = "userName";
    private static final String ATTR_ACCOUNT_NAME = "accountName";
    private static final String ATTR_ACCOUNT_ID = "accountId";
    private static final String ATTR_COMMENT = "comment";
    private static final String ATTR_INVOICED = "invoiced";

    /**
     * Used only to build the loggable session ID in the debug message.
     */
    private final HttpServletRequest servletRequest;
    private final RicohDeviceLocale ricohDeviceLocale;
    private final RicohUtils ricohUtils;

    @Autowired
    public RicohUnlockDeviceController(final ExtDeviceAPI extDeviceAPI,
                                       final @Ricoh DeviceResources resources,
                                       final MessageSource messageSource,
                                       final UserSession userSession,
                                       final @Ricoh DeviceStyle style,
                                       final EventBus eventBus,
                                       final ResourceConfig resourceConfig,
                                       final RicohDeviceLocale ricohDeviceLocale,
                                       final RicohUtils ricohUtils,
                                       final HttpServletRequest servletRequest) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.ricohDeviceLocale = ricohDeviceLocale;
        this.ricohUtils = ricohUtils;
        this.servletRequest = servletRequest;
    }

    @Override
    protected String getUnlockDeviceScreenTemplate(final long deviceId) {
        return UNLOCK_PAGE_TEMPLATE;
    }

    @Override
    protected void unlockDevice(final long deviceId, final Model model) {

        logger.debug("User: {} Session: {} unlocked the device", deviceId, ricohUtils.getLoggableSessionId(servletRequest));
        // The status text is resolved in the JVM's default locale, not the request locale. The
        // username comes from the session and is passed as the message argument.
        extDeviceAPI.updateDeviceStatus(deviceId, true, getMessage("ricoh.device-status.user-logged-in", Locale.getDefault(), getUserSession().getUsername()));
        ricohDeviceLocale.setDeviceLocale(deviceId, null);  // reset to default device language now user is logged in
        model.addAttribute(ATTR_USER_NAME, getUserSession().getUsername());
        // The account name is null when no shared account is selected. The same applies to the
        // account ID below.
        model.addAttribute(ATTR_ACCOUNT_NAME, userSession.getSelectedSharedAccount().map(a -> a.getAccountFullName()).orElse(null));
        model.addAttribute(ATTR_ACCOUNT_ID, getUserSession().getSharedAccountId() != null ? getUserSession().getSharedAccountId().toString() : null);
        // The comment defaults to an empty string and invoiced defaults to false, so these two
        // attributes are never null.
        model.addAttribute(ATTR_COMMENT, getUserSession().getSelectedAccountDetails().map(ChargingSettings::getComment).orElse(""));
        model.addAttribute(ATTR_INVOICED, getUserSession().getSelectedAccountDetails().map(ChargingSettings::isInvoiced).orElse(false));
    }

    /**
     * This runs before every handler in this controller, including before a user is logged in.
     */
    @ModelAttribute
    public void addUserBalanceAndRestrictionToModel(final Model model) {
        if (userSession.getUsername() == null) {
            model.addAttribute("userBalance", null);
            model.addAttribute("isRestricted", null);
        } else {
            // The balance and restriction flag come from a single server call. It uses the
            // session's device ID rather than a path variable, along with the selected shared
            // account ID, which may be null.
            final AvailableCreditAndBalance availableCreditAndBalance = extDeviceAPI.getAvailableCreditAndBalance(userSession.getDeviceId(), userSession.getUsername(), userSession.getSharedAccountId());
            model.addAttribute("userBalance", availableCreditAndBalance.getAvailableCredit());
            model.addAttribute("isRestricted", availableCreditAndBalance.isRestricted());
        }
    }
}
