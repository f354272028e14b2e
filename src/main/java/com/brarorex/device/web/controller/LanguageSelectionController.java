package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller that handles language selection
 */
public abstract class LanguageSelectionController extends DeviceController {

    private static final String BACK_TARGET_ATTR = "backTarget";

    public static final String PAGE_URI = "/{deviceId}/language-selection";

    /**
     * @param extDeviceAPI   - API to external functions.
     * @param resources      - the string resources
     * @param style          - the style elements to place on the page
     * @param messageSource  - Common message source
     * @param userSession    - the session representing a single user.
     * @param eventBus       - central event bus for posting events
     * @param resourceConfig - the resource configuration
     */
    protected LanguageSelectionController(final ExtDeviceAPI extDeviceAPI,
                                          final DeviceResources resources,
                                          final DeviceStyle style,
                                          final MessageSource messageSource,
                                          final UserSession userSession,
                                          final EventBus eventBus,
                                          final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    /**
     * Returns the list of locales offered for selection on this device
     *
     * @param deviceId the current device ID
     * @return the list of locales that this page displays to the user
     */
    @ModelAttribute("locales")
    public List<Locale> getLocales(@PathVariable final long deviceId) {
        return extDeviceAPI.getLanguageSelectionLocales(deviceId);
    }

    /**
     * A missing backTarget parameter makes Spring reject the request. The page gets backTarget so
     * it can return to the caller, and the logout button is hidden while choosing a language.
     */
    @GetMapping(path = PAGE_URI)
    @Transactional
    public String showLanguageSelectionPage(final Model model,
                                            @RequestParam("backTarget") final String backTarget) {
        model.addAttribute(BACK_TARGET_ATTR, backTarget);
        model.addAttribute("hideLogoutButton", true);

        return "language-selection";
    }

    /**
     * Subclasses implement the actual locale change. It is POST only and receives the same
     * backTarget the page was given.
     */
    @RequestMapping(path = "/{deviceId}/set-locale", method = RequestMethod.POST)
    public abstract String setLocale(@PathVariable final long deviceId, final String locale, final String backTarget);
}
