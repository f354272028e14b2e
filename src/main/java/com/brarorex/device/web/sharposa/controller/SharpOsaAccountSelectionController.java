/*
 * Serves the shared account selection flow under the Sharp OSA prefixes and changes only the page
 * template. Requests that ControllerUtil identifies as OSA LE get the LE variant of the
 * account-selection page, and all other requests get the base template.
 */
package com.brarorex.device.web.sharposa.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.AccountSelectionController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposa.SharpOsa;
import com.brarorex.device.web.sharposa.util.ControllerUtil;
import com.brarorex.device.web.sharposa.util.UrlUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * SharpOsa account selection controller. Uses the LE page template for OSA LE requests.
 */
@SharpOsaController
public class SharpOsaAccountSelectionController extends AccountSelectionController {

    /**
     * Kept so that the template choice can inspect the request. Spring injects a proxy for
     * HttpServletRequest that resolves to the request currently being handled, so one controller
     * instance can serve many requests.
     */
    private final HttpServletRequest servletRequest;

    @Autowired
    public SharpOsaAccountSelectionController(ExtDeviceAPI extDeviceAPI,
                                              @SharpOsa DeviceResources resources,
                                              @SharpOsa DeviceStyle style,
                                              MessageSource messageSource,
                                              UserSession userSession,
                                              EventBus eventBus,
                                              ResourceConfig resourceConfig,
                                              HttpServletRequest servletRequest) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.servletRequest = servletRequest;
    }

    @Override
    protected String getPageTemplate() {
        // Checked each time a template is needed, so an LE request and an N2 request to this same
        // controller can receive different pages.
        if (ControllerUtil.isOsaLeRequest(servletRequest)) {
            return UrlUtil.getLeResourcePath("account-selection");
        }
        return super.getPageTemplate();
    }
}
