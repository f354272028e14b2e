/*
 * Supplies the Canon unlock page template and performs the Canon side of unlocking. It sets the
 * device status to logged-in with a message naming the session user, calls the locale helper with
 * a null locale, and fills the page model with the user's name, shared account id, comment and
 * invoiced flag. All model values come from the current UserSession.
 */
package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.canon.CanonDeviceLocale;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.UnlockDeviceController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.ChargingSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;

@CanonController
public class CanonUnlockDeviceController extends UnlockDeviceController {
    private static final String UNLOCK_PAGE_TEMPLATE = "canon/unlock";
    private static final String ATTR_USER_NAME = "userName";
    private static final String ATTR_ACCOUNT_ID = "accountId";
    private static final String ATTR_COMMENT = "comment";
    private static final String ATTR_INVOICED = "invoiced";

    private final CanonDeviceLocale canonDeviceLocale;

    @Autowired
    public CanonUnlockDeviceController(
            final ExtDeviceAPI extDeviceAPI,
            @Canon
            final DeviceResources resources,
            final MessageSource messageSource,
            final UserSession userSession,
            @Canon
            final DeviceStyle style,
            final EventBus eventBus,
            final ResourceConfig resourceConfig,

            final CanonDeviceLocale canonDeviceLocale) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.canonDeviceLocale = canonDeviceLocale;
    }

    /**
     * The device id is ignored, so every device gets the same template.
     */
    protected String getUnlockDeviceScreenTemplate(long deviceId) {
        return UNLOCK_PAGE_TEMPLATE;
    }

    @Override
    protected void unlockDevice(final long deviceId, final Model model) {
        // The status message is resolved in the JVM default locale, not the user's, and the
        // session username is its only argument.
        extDeviceAPI.updateDeviceStatus(deviceId, true, getMessage("canon.meap.device-status.user-logged-in",
                java.util.Locale.getDefault(), getUserSession().getUsername()));

        canonDeviceLocale.setDeviceLocale(deviceId, null);

        model.addAttribute(ATTR_USER_NAME, getUserSession().getUsername());
        // The shared account id is sent as a string, or as null when the session has no shared
        // account.
        model.addAttribute(ATTR_ACCOUNT_ID, getUserSession().getSharedAccountId() != null ? getUserSession().getSharedAccountId().toString() : null);
        // When no account details are selected, the comment falls back to an empty string and the
        // invoiced flag to false.
        model.addAttribute(ATTR_COMMENT, getUserSession().getSelectedAccountDetails().map(ChargingSettings::getComment).orElse(""));
        model.addAttribute(ATTR_INVOICED, getUserSession().getSelectedAccountDetails().map(ChargingSettings::isInvoiced).orElse(false));
    }

}
