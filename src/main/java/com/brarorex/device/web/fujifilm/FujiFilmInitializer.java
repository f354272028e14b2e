/*
 * Spring component, not created when the test profile is active, that maps one fixed linkage URL
 * onto the servlet registered under the name held by FujiFilmWebAppInitializer, using the base
 * initializer's mapping helper.
 */
package com.brarorex.device.web.fujifilm;

import com.brarorex.device.web.config.DeviceWebServletInitializer;

import java.util.Collections;
import java.util.Set;

import jakarta.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!test")
public class FujiFilmInitializer extends DeviceWebServletInitializer {

    /**
     * Immutable one-element set, so the mapping list cannot change at run time.
     */
    private static final Set<String> SOAP_SERVLET_URL_MAPPINGS = Collections.singleton("/device-web/fb-ws/linkage");

    @Autowired
    public FujiFilmInitializer(ServletContext servletContext) {
        super(servletContext);
    }

    /**
     * Maps the Fujifilm linkage URL to the CXF servlet whose bus publishes the linkage service.
     */
    protected void addServletsMapping() {
        addServletUrlMappings(FujiFilmWebAppInitializer.SERVLET_NAME, SOAP_SERVLET_URL_MAPPINGS);
    }
}
