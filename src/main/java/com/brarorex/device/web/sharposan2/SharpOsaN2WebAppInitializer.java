/*
 * Registers the CXF servlet at container startup on a new SpringBus, which the static getSpringBus
 * accessor then exposes. The URL mappings are added by SharpOsaN2Initializer under the same
 * SERVLET_NAME.
 */
package com.brarorex.device.web.sharposan2;

import jakarta.servlet.ServletContext;

import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.transport.servlet.CXFServlet;
import org.springframework.context.annotation.Profile;
import org.springframework.web.WebApplicationInitializer;

@Profile("!test")
public class SharpOsaN2WebAppInitializer implements WebApplicationInitializer {

  /**
   * Null until onStartup runs, and replaced on every call to onStartup.
   */
  private static SpringBus springBus;
  public static final String SERVLET_NAME = "cxfSharpOsaN2";

  public static SpringBus getSpringBus() {
    return springBus;
  }

  @Override
  public void onStartup(final ServletContext servletContext) {
    springBus = new SpringBus();
    // The bus id is set to the servlet name.
    springBus.setId(SERVLET_NAME);

    final CXFServlet cxfServlet = new CXFServlet();
    cxfServlet.setBus(springBus);

    servletContext.addServlet(SERVLET_NAME, cxfServlet);
  }
}
