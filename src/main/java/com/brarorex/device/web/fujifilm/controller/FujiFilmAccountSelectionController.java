/*
 * Fujifilm version of account selection that adds two rules to the base controller. Selection is
 * skipped when the user is unlocking back to the scan list while scan tracking is disabled.
 * Automatic selection of the default shared account is read from the device configuration. Both
 * rules depend on the current user session and device configuration.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.AccountSelectionController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@FujiFilmController
public class FujiFilmAccountSelectionController extends AccountSelectionController {

    /**
     * Used only to read per-device configuration flags.
     */
    private final FujiFilmUtils fujiFilmUtils;

    @Autowired
    public FujiFilmAccountSelectionController(
        final ExtDeviceAPI extDeviceAPI,
        @FujiFilm final DeviceResources resources,
        @FujiFilm final DeviceStyle style,
        final MessageSource messageSource,
        final UserSession userSession,
        final EventBus eventBus,
        final ResourceConfig resourceConfig,
        final FujiFilmUtils fujiFilmUtils) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.fujiFilmUtils = fujiFilmUtils;
    }

    /**
     * Don't require account selection when unlocking to the scan list while scan tracking is disabled
     */
    @Override
    protected boolean isAccountSelectionRequired() {
        // Matches only the exact string "scan-list?returning=true". An absent return-to value, or
        // any other page, leaves this false.
        final boolean unlockToScanList = userSession.getReturnToAfterUnlock()
            .filter(returnTo -> "scan-list?returning=true".equals(returnTo))
            .isPresent();

        // Both conditions must hold. For example, with tracking disabled but a return to the home
        // page, the base rule still decides.
        if (!isScanTrackingEnabled() && unlockToScanList) {
            return false;
        }
        return super.isAccountSelectionRequired();
    }

    /**
     * Reads the BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT option for the device id it is given,
     * so the caller must pass the device being served.
     */
    protected boolean autoSelectDefaultSharedAccount(final long deviceId) {
        return fujiFilmUtils.getDeviceConfigBoolean(deviceId,
            CommonConfigOption.BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT);
    }
}
