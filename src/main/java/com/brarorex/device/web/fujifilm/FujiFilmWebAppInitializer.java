/*
 * The bus is created when the servlet context starts up and kept in a static field so other code
 * can fetch it through getSpringBus. Until onStartup has run, that getter returns null.
 */
package com.brarorex.device.web.fujifilm;

import jakarta.servlet.ServletContext;

import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.transport.servlet.CXFServlet;
import org.springframework.context.annotation.Profile;
import org.springframework.web.WebApplicationInitializer;

/**
 * Custom WebApplicationInitializer that registers the CXF servlet for the FujiFilm SOAP endpoints on its own bus.
 */
@Profile("!test")
public class FujiFilmWebAppInitializer implements WebApplicationInitializer {

    /**
     * Static and shared, so a second onStartup call replaces the bus that earlier callers
     * received.
     */
    private static SpringBus springBus;

    public static final String SERVLET_NAME = "cxfFujiFilm";

    public static SpringBus getSpringBus() {
        return springBus;
    }

    @Override
    public void onStartup(ServletContext servletContext) {
        springBus = new SpringBus();
        // The bus id and the servlet name are both "cxfFujiFilm".
        springBus.setId(SERVLET_NAME);

        CXFServlet cxfServlet = new CXFServlet();
        cxfServlet.setBus(springBus);
        servletContext.addServlet(SERVLET_NAME, cxfServlet);
    }
}
