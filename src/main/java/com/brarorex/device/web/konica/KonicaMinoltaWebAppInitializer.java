/*
 * Creates a CXF bus named after SERVLET_NAME and a CXFServlet using it, registers that servlet in
 * the container at startup, and keeps the bus in a static field for getSpringBus.
 */
package com.brarorex.device.web.konica;

import jakarta.servlet.ServletContext;

import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.transport.servlet.CXFServlet;
import org.springframework.context.annotation.Profile;
import org.springframework.web.WebApplicationInitializer;

@Profile("!test")
public class KonicaMinoltaWebAppInitializer implements WebApplicationInitializer {
    private static SpringBus springBus;

    public static final String SERVLET_NAME = "cxfKonicaMinoltaOpenAPI";
    /**
     * Returns null until onStartup has run.
     */
    public static SpringBus getSpringBus() {
        return springBus;
    }

    @Override
    public void onStartup(final ServletContext servletContext) {
        springBus = new SpringBus();
        // name it explicitly
        springBus.setId(SERVLET_NAME);

        CXFServlet cxfServlet = new CXFServlet();
        cxfServlet.setBus(springBus);

        servletContext.addServlet(SERVLET_NAME, cxfServlet);
    }
}
