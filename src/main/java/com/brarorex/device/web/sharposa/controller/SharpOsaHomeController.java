/*
 * Handles the Sharp OSA home page by deciding, from the device session on the request, whether to
 * render the shared home template or to end the device login. For a logged-in user on an enabled
 * session, it saves the user's session data through SharpOsaSecurityProvider, records
 * /{deviceId}/home as the app redirect URL that SharpOsaIndexController later follows, and logs
 * the device out. Without a logged-in user, it only logs out.
 */
package com.brarorex.device.web.sharposa.controller;

import biz.papercut.pcng.util.ApplicationException;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.HomeController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposa.SharpOsa;
import com.brarorex.device.web.sharposa.SharpOsaManager;
import com.brarorex.device.web.sharposa.SharpOsaSecurityProvider;
import com.brarorex.device.web.sharposa.resource.SharpOsaTemplate;
import com.brarorex.device.web.sharposa.session.DeviceSession;
import com.brarorex.device.web.sharposa.session.DeviceSessionUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * SharpOsa home controller.
 * For an enabled device session, saves the user's session data and logs out before returning an empty page.
 */
@SharpOsaController
public class SharpOsaHomeController extends HomeController {

    private final SharpOsaSecurityProvider securityProvider;
    private final SharpOsaManager sharpOsaManager;
    private final HttpServletRequest servletRequest;

    @Autowired
    protected SharpOsaHomeController(ExtDeviceAPI extDeviceAPI,
                                     ExtDeviceReleaseAPI extDeviceReleaseAPI,
                                     @SharpOsa DeviceResources resources,
                                     @SharpOsa DeviceStyle style,
                                     MessageSource messageSource,
                                     UserSession userSession,
                                     EventBus eventBus,
                                     ResourceConfig resourceConfig,
                                     SharpOsaSecurityProvider securityProvider,
                                     SharpOsaManager sharpOsaManager,
                                     HttpServletRequest servletRequest) {
        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.securityProvider = securityProvider;
        this.sharpOsaManager = sharpOsaManager;
        this.servletRequest = servletRequest;
    }

    /**
     * Looks up the request's device session and lets SharpOsaManager reconfigure integrated
     * scanning for it. When there is no device session, nothing is reconfigured and the result is
     * false.
     */
    protected boolean reconfigureIntegratedScanning() {
        return DeviceSessionUtil.getSession(sharpOsaManager, servletRequest)
                .map(sharpOsaManager::reconfigureIntegratedScanning)
                .orElse(false);
    }

    @Override
    protected String getPageTemplate() {
        // Unlike the index page, which shows a registration error, a home request without any
        // device session throws ApplicationException.
        DeviceSession deviceSession = DeviceSessionUtil.getSession(sharpOsaManager, servletRequest)
                .orElseThrow(() -> new ApplicationException("No device session on home page"));
        return deviceSession.getLoggedInUserSession()
                .map(deviceUserSession -> {
                    if (deviceSession.isEnabled()) {
                        securityProvider.saveSessionData(deviceUserSession);
                        // SharpOsaIndexController sends a logged-in user session that carries an
                        // app redirect URL on to that URL, so this value decides where such a
                        // session goes from the index page.
                        deviceUserSession.setAppRedirectUrl("/{deviceId}/home");
                        //a tricky part: instead of just redirecting to the next page we log out here before redirect
                        sharpOsaManager.logout(deviceSession);
                        return SharpOsaTemplate.EMPTY.getPath();
                    }
                    // A disabled device session keeps the user logged in and renders the normal
                    // home template from the base class.
                    return super.getPageTemplate();
                })
                .orElseGet(() -> {
                    // With no logged-in user there is no session data to save, but the device is
                    // logged out just the same and gets the empty page.
                    sharpOsaManager.logout(deviceSession);
                    return SharpOsaTemplate.EMPTY.getPath();
                });
    }
}
