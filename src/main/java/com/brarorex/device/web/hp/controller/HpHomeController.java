/*
 * Guards the home page for @Hp devices so it is rendered only when the device is in kiosk mode.
 * The overridden showHomePage looks up the device as an HpOxpEntExtDevice and either delegates to
 * the base page or redirects the browser to the unlock page. The POST mapping added here funnels
 * into that same method.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.HomeController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpOxpEntExtDevice;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@HpController
public class HpHomeController extends HomeController {

    protected HpHomeController(final ExtDeviceAPI extDeviceAPI,
                               final ExtDeviceReleaseAPI extDeviceReleaseAPI,
                               @Hp final DeviceResources resources,
                               @Hp final DeviceStyle style,
                               final MessageSource messageSource,
                               final UserSession userSession,
                               final EventBus eventBus,
                               final ResourceConfig resourceConfig) {
        super(extDeviceAPI,
            extDeviceReleaseAPI,
            resources,
            style,
            messageSource,
            userSession,
            eventBus,
            resourceConfig);
    }

    /**
     * Keeps the base handler's parameters so the same request binding applies. The locale, model,
     * auto-released job count and release response are passed through untouched when the page is
     * shown.
     */
    @Override
    public String showHomePage(final Locale locale,
                               final Model model,
                               @PathVariable("deviceId") @DeviceId final long deviceId,
                               @RequestParam(name = "auto-released-jobs", required = false) @Nullable final Integer autoReleasedJobs,
                               @ModelAttribute("releaseResponse") @Nullable final JobReleaseResponse releaseResponse) {
        
        final Optional<HpOxpEntExtDevice> device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class);

        // An unknown device gets the same relative redirect as a device with kiosk mode off, with
        // returning=true sent to the unlock page as a query parameter.
        if (device.isEmpty()) {
            return "redirect:unlock?returning=true";
        }

        // Only the kiosk case reaches the base home page; a device found with kiosk mode off falls
        // through to the redirect below.
        if (device.get().isKioskModeEnabled()) {
            return super.showHomePage(locale, model, deviceId, autoReleasedJobs, releaseResponse);
        }
        
        return "redirect:unlock?returning=true";
    }

    /**
     * Home page accessed via a {@link RequestMethod#POST} request.
     * @param locale The locale.
     * @param model The model.
     * @param deviceId The device id.
     * @param autoReleasedJobs The number of auto-released jobs, if any.
     * @param releaseResponse The job release response, if any.
     * @return The logical view name of the home page.
     */
    @RequestMapping(path = "/{deviceId}/home", method = { RequestMethod.POST })
    public String showHomePagePost(final Locale locale,
                                   final Model model,
                                   @PathVariable("deviceId") @DeviceId final long deviceId,
                                   @RequestParam(name = "auto-released-jobs", required = false) @Nullable final Integer autoReleasedJobs,
                                   @ModelAttribute("releaseResponse") @Nullable final JobReleaseResponse releaseResponse) {
        // Calls this class's showHomePage rather than the base one, so a POST to /{deviceId}/home
        // goes through the same kiosk check and redirects.
        return showHomePage(locale, model, deviceId, autoReleasedJobs, releaseResponse);
    }
}
