/*
 * Builds the Fujifilm home screen. Before delegating to the base model, it clears any selected
 * custom service, collects the device's custom apps, drops copy apps the user may not use, trims
 * the list to the button limit, and flags a column layout when more than three buttons result. It
 * publishes whether a device session is missing and offers a POST endpoint that clears the stored
 * return-to target. When the home screen is disabled, it decides whether to redirect to print
 * release. The security provider's device session and the user session's return-to value are read
 * across these steps.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.HomeController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.FujiFilmSecurityProvider;
import com.brarorex.device.web.fujifilm.soap.FujiFilmCustomServices;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@FujiFilmController
public class FujiFilmHomeController extends HomeController {

    /**
     * Model attribute name under which getUnlockForScanningRequired publishes its value.
     */
    private static final String UNLOCK_FOR_SCANNING_REQUIRED_ATTR = "unlockRequired";
    private final FujiFilmSecurityProvider securityProvider;
    private static final String FB_HOME_TEMPLATE = "fb/home";
    private final FujiFilmUtils fujiFilmUtils;
    private final FujiFilmCustomServices fujiFilmCustomServices;

    @Autowired
    public FujiFilmHomeController(
        final ExtDeviceAPI extDeviceAPI,
        final ExtDeviceReleaseAPI extDeviceReleaseAPI,
        @FujiFilm final DeviceResources resources,
        @FujiFilm final DeviceStyle style,
        final MessageSource messageSource,
        final UserSession userSession,
        final EventBus eventBus,
        final ResourceConfig resourceConfig,
        final FujiFilmSecurityProvider securityProvider,
        final FujiFilmUtils fujiFilmUtils,
        final FujiFilmCustomServices fujiFilmCustomServices) {

        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus,
            resourceConfig);
        this.securityProvider = securityProvider;
        this.fujiFilmUtils = fujiFilmUtils;
        this.fujiFilmCustomServices = fujiFilmCustomServices;
    }

    /**
     * Evaluated for each request this controller handles. It is true when the security provider
     * holds no device session for the session's device.
     */
    @ModelAttribute(UNLOCK_FOR_SCANNING_REQUIRED_ATTR)
    public boolean getUnlockForScanningRequired() {
        return !securityProvider.hasDeviceSession(userSession.getDeviceId());
    }

    @Override
    protected void calculateModel(
        final long deviceId,
        final Model model,
        final Locale locale,
        final int autoReleasedJobs,
        final boolean scanningEnabled,
        final boolean releaseEnabled,
        @Nullable final JobReleaseResponse releaseResponse) {
        // Clear any previous custom service selection
        fujiFilmCustomServices.selectCustomService(null);
        // The count uses the trimmed map. For example, two apps with scanning and release enabled
        // give 2 + 1 + 1 = 4, which is over 3, so isColumnLayout is true.
        Map<String, String> customApps = getCustomApps(scanningEnabled, releaseEnabled);
        model.addAttribute("isColumnLayout", customApps.size()
            + (scanningEnabled ? 1 : 0)
            + (releaseEnabled ? 1 : 0) > 3);
        model.addAttribute("customServices", customApps);

        super.calculateModel(deviceId, model, locale, autoReleasedJobs, scanningEnabled, releaseEnabled,
            releaseResponse);
        // Cleared only after super.calculateModel returns, so the stored return-to target is still
        // set while the base builds its model.
        userSession.setReturnToAfterUnlock(null);
    }

    private Map<String, String> getCustomApps(final boolean scanningEnabled,
        final boolean releaseEnabled) {

        // Upper limit on home buttons. It counts scan, release, one slot reserved when any custom
        // app remains, and the custom apps themselves.
        int maxWithCustom = 6;

        // Copied into a LinkedHashMap so entries can be removed without changing the service's
        // map. The copy keeps the source map's iteration order, which decides which apps are
        // dropped from the end.
        Map<String, String> customApps = new LinkedHashMap<>(fujiFilmCustomServices.getCustomServices(
            getUserSession().getDeviceId()));

        // remove copy apps if copying is not allowed
        customApps.entrySet()
            .removeIf(
                e -> e.getValue().toLowerCase().contains("copy") &&
                    !extDeviceAPI.allowCopying(getUserSession().getDeviceId(), getUserSession().getUsername()));

        // Counts the fixed buttons shown beside the custom apps.
        int numButtons = 0;

        if (scanningEnabled) {
            numButtons++;
        }
        if (releaseEnabled) {
            numButtons++;
        }

        // reserve one more button when there are custom apps
        if (customApps.size() > 0) {
            numButtons++;
        }

        // drop the trailing custom apps that don't fit within the button limit
        if (numButtons + customApps.size() > maxWithCustom) {
            // The start index simplifies to maxWithCustom - numButtons. For example, scan, release
            // and the reserved slot give numButtons = 3; with 5 apps, 3 + 5 = 8 > 6, so subList(3,
            // 5) removes the last 2 keys and leaves 3. The keys are copied to an array first, so
            // removing them does not disturb the iteration.
            Arrays.asList(customApps.keySet().toArray())
                .subList(customApps.size() - (customApps.size() - (maxWithCustom - numButtons)),
                    customApps.size())
                .forEach(customApps.keySet()::remove);
        }

        return customApps;
    }

    /**
     * Names the fb/home view used for this controller's home page.
     */
    protected String getPageTemplate() {
        return FB_HOME_TEMPLATE;
    }

    /**
     * The security provider clears the return-to target stored for the given session token, and
     * the endpoint replies 200 with an empty body. The deviceId path segment is not read.
     */
    @PostMapping(path = "/{deviceId}/reset-unlock-to")
    @ResponseBody
    public ResponseEntity<Void> resetUnlockTo(
        @RequestParam(name = "session-token") final String sessionToken) {
        securityProvider.clearReturnTo(sessionToken);
        return ResponseEntity.ok().build();
    }

    /**
     * Redirects to print release when print release is enabled and the user has held jobs, print release is not
     * set to be skipped when there are no jobs, or the native screen has been accessed.
     */
    @Override
    protected String getHomeDisabledRedirect(final long deviceId) {
        // Held jobs are only fetched when print release is enabled for the device.
        final boolean printReleaseEnabled = extDeviceAPI.isPrintReleaseEnabled(deviceId);

        if (printReleaseEnabled) {
            final boolean skipPrintReleaseWhenNoPrintJobs = fujiFilmUtils.skipPrintReleaseWhenNoPrintJobs(deviceId);
            final boolean hasJobs = extDeviceReleaseAPI.getHeldPrintJobsSummary(deviceId, userSession.getUsername())
                .hasJobs();
            final boolean accessedNativeScreen = securityProvider.hasDeviceSession(deviceId);

            // Any one condition is enough. For example, no jobs, the skip option on and no device
            // session leave all three false, so the base redirect applies.
            if (hasJobs || !skipPrintReleaseWhenNoPrintJobs || accessedNativeScreen) {
                return "print-release";
            }
        }

        return super.getHomeDisabledRedirect(deviceId);
    }
}
