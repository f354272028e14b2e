/*
 * Sets up the web-container wiring for the SOAP endpoints of the two device types. It maps each
 * type's SOAP URL pattern to the CXF servlet that SharpOsaN2WebAppInitializer registers, and
 * applies the SOAP-encoding fix filter to the same patterns. It is inactive under the "test"
 * profile.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.device.web.config.DeviceWebServletInitializer;
import com.brarorex.server.lang.WebAppDefinitions;

import jakarta.servlet.ServletContext;

import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@SuppressWarnings({"CdiInjectionPointsInspection", "UnusedDeclaration"})
@Component
@Profile("!test")
public class SharpOsaN2Initializer extends DeviceWebServletInitializer {

  private static final Set<String> SOAP_SERVLET_URL_MAPPINGS =
      Collections.singleton("/device-web/sharp-osa-n2/soap/*");
  private static final Set<String> SOAP_SERVLET_URL_MAPPINGS_TOSHIBA =
      Collections.singleton("/device-web/toshiba-econnect-n2/soap/*");

  /**
   * Initializes the servlet initializer with provided inputs.
   *
   * @param servletContext the servlet context
   */
  @Autowired
  public SharpOsaN2Initializer(final ServletContext servletContext) {
    super(servletContext);
  }

  @Override
  protected void addFiltersMapping() {
    // These literal filter paths must stay equal to the servlet mapping constants, or some SOAP
    // requests would reach the servlet without the filter.
    registerFilterMapping(
        WebAppDefinitions.ServerFilters.FIX_SOAP_ENCODING_FILTER.getFilterName(),
        Collections.singleton("/device-web/sharp-osa-n2/soap/*"));
    registerFilterMapping(
        WebAppDefinitions.ServerFilters.FIX_SOAP_ENCODING_FILTER.getFilterName(),
        Collections.singleton(
            "/device-web/toshiba-econnect-n2/soap/*"));
  }

  @Override
  protected void addServletsMapping() {
    // SERVLET_NAME must match the name onStartup used to add the servlet, since mappings attach to
    // that registered name.
    addServletUrlMappings(SharpOsaN2WebAppInitializer.SERVLET_NAME, SOAP_SERVLET_URL_MAPPINGS);
    addServletUrlMappings(
        SharpOsaN2WebAppInitializer.SERVLET_NAME, SOAP_SERVLET_URL_MAPPINGS_TOSHIBA);
  }
}
