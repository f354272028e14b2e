/*
 * Base controller for the unlock screen, reached by GET or POST. The request goes through the
 * inherited withAccount helper with two arguments. One is a flag that is true when the user is
 * returning or the subclass bypasses account selection. The other is a callback that calls the
 * subclass's unlockDevice and returns the unlock template. A LoginException from unlocking
 * redirects to logout with an error code. The inactivity timeout published for this controller is
 * 0.
 */
package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public abstract class UnlockDeviceController extends DeviceController
{
    public static final String UNLOCK_MAPPING_URI = "/{deviceId}/unlock";
    private static final Logger logger = LoggerFactory.getLogger(UnlockDeviceController.class);

    protected UnlockDeviceController(
            final ExtDeviceAPI extDeviceAPI,
            final DeviceResources resources,
            final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig)
    {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    /**
     * returning is optional and is false when absent; the return target passed on is "unlock".
     */
    @RequestMapping(path = UNLOCK_MAPPING_URI, method = {RequestMethod.POST, RequestMethod.GET})
    public String showUnlockDeviceScreen(@PathVariable("deviceId") @DeviceId final long deviceId,
        @RequestParam(name = "returning", required = false) final boolean returning,
        final Model model,
        final RedirectAttributes redirectAttrs)
    {
        return showUnlockDeviceScreenWithAccount(deviceId, returning, "unlock", model, redirectAttrs);
    }

    /**
     * returnTo lets subclasses send withAccount a page name other than "unlock".
     */
    protected String showUnlockDeviceScreenWithAccount(final long deviceId, final boolean returning, final String returnTo,
        final Model model, final RedirectAttributes redirectAttrs)
    {
        return withAccount(returning || isBypassAccountSelection(deviceId), returnTo, redirectAttrs, () ->
        {
            try
            {
                unlockDevice(deviceId, model);
            } catch (LoginException ex)
            {
                // The flash attribute survives the redirect, so the logout page can read the
                // internal.connect error code.
                logger.trace("Logging out. Unlock device failed due to: {}", ex);
                redirectAttrs.addFlashAttribute("errorCode", "internal.connect");
                return "redirect:logout";
            }

            return getUnlockDeviceScreenTemplate(deviceId);
        });
    }

    protected String getUnlockDeviceScreenTemplate(final long deviceId)
    {
        return DeviceTemplatePage.UNLOCK.page;
    }

    /**
     * The subclass performs the device-specific unlock and may fill the model; throwing
     * LoginException sends the user to logout.
     */
    protected abstract void unlockDevice(final long deviceId, final Model model) throws LoginException;

    /**
     * Overrides the inherited value, putting 0 under inactivityTimeout for every request handled
     * by this controller.
     */
    @Override
    @ModelAttribute("inactivityTimeout")
    public int getInactivityTimeout(final HttpServletRequest request)
    {
        return 0;
    }

    /**
     * Returns false by default, so the flag passed to withAccount depends on returning unless a
     * subclass overrides this.
     */
    protected boolean isBypassAccountSelection(final long deviceId)
    {
        return false;
    }
}
