/*
 * Entry point for kiosk mode on @Hp devices. renderKioskPage first has HpSecurityProvider check
 * the incoming request. A SecurityTokenException or an unauthenticated session leads to a short
 * pause and a redirect to login. An authenticated user is sent to the page HpLoginController
 * chooses from the device's scan and print-release capabilities. A model attribute added before
 * each handler carries the path back to the device's home page.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.DeviceController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpSecurityProvider;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.security.SecurityTokenException;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@HpController
public class HpKioskController extends DeviceController {
    
    public static final String KIOSK_MAPPING_URI = "/{deviceId}/kiosk";
    public static final String PAGE_PATH = KIOSK_MAPPING_URI.replace("{deviceId}", "*");
    public static final String SPINNER_MAPPING_URI = "/{deviceId}/spinner";
    
    private static final Logger logger = LoggerFactory.getLogger(HpKioskController.class);

    private static final String DEVICE_ACCESS_TEMPLATE = "hp/access-device";
    private static final String SPINNER_TEMPLATE = "hp/spinner";

    /**
     * Model attribute name under which homeButtonPathModelAttribute stores the home path.
     */
    public static final String HOME_BUTTON_PATH = "homeButtonPath";

    private final HpSecurityProvider securityProvider;
    private final HpLoginController loginController;
    
    protected HpKioskController(final ExtDeviceAPI extDeviceAPI,
                                @Hp final DeviceResources resources,
                                @Hp final DeviceStyle style,
                                final MessageSource messageSource,
                                final UserSession userSession,
                                final EventBus eventBus,
                                final ResourceConfig resourceConfig,
                                final HpSecurityProvider securityProvider,
                                final HpLoginController loginController) {
        super(
            extDeviceAPI,
            resources,
            style,
            messageSource,
            userSession,
            eventBus,
            resourceConfig
        );

        this.securityProvider = securityProvider;
        this.loginController = loginController;
    }

    /**
     * Runs before each handler in this controller and reads the deviceId path variable, which
     * every mapping here has. For example, device 42 gives /device-web/hp/42/home.
     */
    @ModelAttribute(HOME_BUTTON_PATH)
    public String homeButtonPathModelAttribute(@PathVariable("deviceId") final long deviceId) {
        return "/device-web/hp/" + deviceId + "/home";
    }

    /**
     * Renders the access-device template for both GET and POST without reading the device id or
     * the session.
     */
    @RequestMapping(path = "/{deviceId}/access-device", method = {RequestMethod.GET, RequestMethod.POST})
    public String accessDevice() {
        return DEVICE_ACCESS_TEMPLATE;
    }

    @RequestMapping(path = "/{deviceId}/kiosk", method = {RequestMethod.GET, RequestMethod.POST})
    public String renderKioskPage(@DeviceId @PathVariable("deviceId") final long deviceId) {

        // Takes the current servlet request from the thread-bound request context, so this works
        // only while a Spring MVC request is being handled on this thread.
        final HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();

        try {
            /*
             * If there is no error thrown, the user is already logged into the app and 
             * we can continue to the functions available in it.
            */
            securityProvider.handle(request, null);
        } catch (final SecurityTokenException e) {
            /*
             * The user is not logged into the app, so redirect to the login page.
            */
            logger.debug("User not logged into kiosk app, redirecting to login page");
            return redirectToLoginWithDelay();
        }

        // A request that passes the security check is still not enough. The session must also be
        // authenticated, otherwise the flow falls through to the delayed login redirect.
        if (userSession.isAuthenticated()) {

            logger.debug("User logged into kiosk app: {}", userSession);

            // Whether scanning is enabled depends on the device and the session's user, while
            // print release depends only on the device.
            boolean scanningEnabled = extDeviceAPI.hasIntegratedScanActions(deviceId, userSession.getUsername(), true);
            boolean printReleaseEnabled = extDeviceAPI.isPrintReleaseEnabled(deviceId);

            // For device 42 and a chosen page p, the result is
            // redirect:p?home-path=/device-web/hp/42/home.
            final String redirectPage = loginController.getLoginRedirectPageForKioskMode(deviceId, true, scanningEnabled, printReleaseEnabled);

            // The home path lets the target page navigate back to the home page.
            return "redirect:" + redirectPage + "?home-path=/device-web/hp/" + deviceId + "/home";
        }

        logger.debug("User session not found in kiosk mode, redirecting to login page");

        return redirectToLoginWithDelay();
    }

    /**
     * Both failed-login paths come here. The request thread sleeps about 100 ms before answering,
     * and an interruption only ends the pause early; the redirect is still returned.
     */
    private String redirectToLoginWithDelay() {
        // Brief pause before redirecting to the login page
        try {
            Thread.sleep(100);
        }
        catch(InterruptedException ex) {
        }

        // Relative redirect, so from /device-web/hp/42/kiosk the browser resolves it to the login
        // path under the same device segment.
        return "redirect:login";
    }

    /**
     * Shows the spinner template with the logout button hidden; the device id is used only in the
     * log.
     */
    @GetMapping(path = SPINNER_MAPPING_URI)
    public String inProgressPage(@DeviceId @PathVariable("deviceId") final long deviceId, final Model model) {
         
        logger.debug("Showing spinner page on device {}", deviceId);

        model.addAttribute("hideLogoutButton", true);

        return SPINNER_TEMPLATE;
    }
}
