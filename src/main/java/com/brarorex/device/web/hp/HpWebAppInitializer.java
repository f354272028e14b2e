/*
 * Sets up the Apache CXF servlet for HP OXPd when the web application starts. It creates a
 * SpringBus, registers a CXFServlet bound to that bus, and stores the bus statically so
 * getSpringBus can hand it to other code. The @Profile annotation excludes this class from the
 * test profile.
 */
package com.brarorex.device.web.hp;

import jakarta.servlet.ServletContext;

import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.transport.servlet.CXFServlet;
import org.springframework.context.annotation.Profile;
import org.springframework.web.WebApplicationInitializer;

@Profile("!test")
public class HpWebAppInitializer implements WebApplicationInitializer {
  /**
   * Stays null until onStartup runs, and each call to onStartup replaces it with a new bus.
   */
  private static SpringBus springBus;

  public static final String SERVLET_NAME = "cxfHpOxpd";

  public static SpringBus getSpringBus() {
    return springBus;
  }

  public void onStartup(final ServletContext servletContext) {
    springBus = new SpringBus();
    springBus.setId(SERVLET_NAME);
    CXFServlet cxfServlet = new CXFServlet();
    cxfServlet.setBus(springBus);
    servletContext.addServlet(SERVLET_NAME, cxfServlet);
  }
}
