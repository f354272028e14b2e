/*
 * Serves the Fujifilm init page that queries the device for a user session, plus response-body
 * endpoints that return the current user principal and the stored return-to target. The init page
 * takes its lock-input and initial-screen settings from per-device configuration. The other two
 * endpoints read only the user session and ignore the deviceId path segment.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.DeviceController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.model.UserPrincipal;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.fujifilm.util.UserPrincipalFactory;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

@FujiFilmController
public class FujiFilmInitController extends DeviceController {

    private static final Logger logger = LoggerFactory.getLogger(FujiFilmInitController.class);

    private static final String APP_NAME_ATTR = "fbAppName";

    private final FujiFilmUtils fujiFilmUtils;
    private final UserPrincipalFactory userPrincipalFactory;

    @Autowired
    public FujiFilmInitController(final ExtDeviceAPI extDeviceAPI,
        @FujiFilm final DeviceResources resources,
        @FujiFilm final DeviceStyle style,
        final MessageSource messageSource,
        final UserSession userSession,
        final EventBus eventBus,
        final ResourceConfig resourceConfig,
        final FujiFilmUtils fujiFilmUtils,
        final UserPrincipalFactory userPrincipalFactory) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.fujiFilmUtils = fujiFilmUtils;
        this.userPrincipalFactory = userPrincipalFactory;
    }

    //Static Pages
    @GetMapping("/{deviceId}/init")
    public String getSessionCheckPage(
        final Model model,
        @PathVariable("deviceId") @DeviceId final long deviceId) {
        // Sets the app name and the per-device lock-input and initial-screen settings for the
        // fb/init template.
        logger.debug("Loading Fuji Film init page to query device for user session");
        // Fixed application name passed to the fb/init template as fbAppName.
        model.addAttribute(APP_NAME_ATTR, "AIP_52050");
        model.addAttribute("fbLockInput", fujiFilmUtils.isLockInput(deviceId));
        model.addAttribute("fbInitialScreen", fujiFilmUtils.getInitialScreen(deviceId));
        return "fb/init";
    }

    /**
     * Added to every model this controller builds. It is null when no target is stored, whereas
     * get-unlock-to returns an empty string.
     */
    @ModelAttribute("unlockTo")
    public String getReturnToAttr() {
        return userSession.getReturnToAfterUnlock().orElse(null);
    }

    @GetMapping("/{deviceId}/get-user-principal")
    @ResponseBody
    public UserPrincipal getUserPrincipal() {
        // Built from the current session, with the selected shared account passed as null when
        // none is selected.
        return userPrincipalFactory.createUserPrincipal(userSession.getDeviceId(), userSession.getUsername(),
            userSession.getSharedAccountId(), userSession.getSelectedSharedAccount().orElse(null));
    }

    @GetMapping("/{deviceId}/get-unlock-to")
    @ResponseBody
    public String restoreSessionAndGetUnlockTo() {
        // Returns an empty string rather than null, so a missing target yields an empty response
        // body.
        return userSession.getReturnToAfterUnlock().orElse("");
    }
}
