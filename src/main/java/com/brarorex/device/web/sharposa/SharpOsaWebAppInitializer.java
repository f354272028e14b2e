/*
 * At servlet container startup, creates an Apache CXF SpringBus and a CXFServlet bound to it, and
 * registers the servlet under the name "cxfSharpOsa". The bus is kept in a static field so other
 * code can reach it through getSpringBus.
 */
package com.brarorex.device.web.sharposa;

import jakarta.servlet.ServletContext;

import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.transport.servlet.CXFServlet;
import org.springframework.context.annotation.Profile;
import org.springframework.web.WebApplicationInitializer;

@Profile("!test")
public class SharpOsaWebAppInitializer implements WebApplicationInitializer {

  private static SpringBus springBus;
  public static final String SERVLET_NAME = "cxfSharpOsa";

  /**
   * Returns null until onStartup has run, and each onStartup call replaces the stored bus.
   */
  public static SpringBus getSpringBus() {
    return springBus;
  }

  @Override
  public void onStartup(ServletContext servletContext) {
    springBus = new SpringBus();
    springBus.setId(SERVLET_NAME);
    final CXFServlet cxfServlet = new CXFServlet();
    cxfServlet.setBus(springBus);
    servletContext.addServlet(SERVLET_NAME, cxfServlet);
  }
}
