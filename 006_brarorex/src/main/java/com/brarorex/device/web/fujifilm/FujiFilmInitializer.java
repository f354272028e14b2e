package com.brarorex.device.web.fujifilm;

import com.brarorex.device.web.config.DeviceWebServletInitializer;
import com.brarorex.server.lang.WebAppDefinitions;

import java.util.Collections;
import java.util.Set;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Not active when the "test" profile is on, so tests do not register this servlet mapping.
 */
@Component
@Profile("!test")
public class FujiFilmInitializer extends DeviceWebServletInitializer {

    private static final Set<String> SOAP_SERVLET_URL_MAPPINGS = Collections.singleton("/device-web/fb-ws/linkage");

    @Autowired
    public FujiFilmInitializer(ServletContext servletContext) {
        super(servletContext);
    }

    /**
     * Adds the Fujifilm linkage URL to the shared SOAP Spring servlet's mappings.
     */
    protected void addServletsMapping() {
        addServletUrlMappings(WebAppDefinitions.ServerServlets.SOAP_SPRING_SERVLET.getServletName(), SOAP_SERVLET_URL_MAPPINGS);
    }
}
