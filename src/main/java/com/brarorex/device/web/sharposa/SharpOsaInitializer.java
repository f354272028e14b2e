/*
 * Maps the SOAP filter and the cxfSharpOsa servlet onto three URL patterns, one for each device
 * path prefix: sharp-osa-n2, toshiba-econnect-n2 and sharp-osa-le. It is not active under the test
 * profile.
 */
package com.brarorex.device.web.sharposa;

import com.brarorex.device.web.config.DeviceWebServletInitializer;
import com.brarorex.server.lang.WebAppDefinitions;

import jakarta.servlet.ServletContext;

import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Sharp OSA N2.0 Web Servlet Initializer. Registers the SOAP filter and servlet mappings with the
 * <code>ServletContext</code>.
 */
@Component
@Profile("!test")
public class SharpOsaInitializer extends DeviceWebServletInitializer {

  /**
   * Each set holds a single pattern, and its prefix matches the config namespace of the
   * corresponding registered device type.
   */
  private static final Set<String> SOAP_SERVLET_URL_MAPPINGS =
      Collections.singleton("/device-web/sharp-osa-n2/soap/*");

  private static final Set<String> SOAP_SERVLET_URL_MAPPINGS_TOSHIBA =
          Collections.singleton("/device-web/toshiba-econnect-n2/soap/*");

  private static final Set<String> SOAP_SERVLET_URL_MAPPINGS_LE =
    Collections.singleton("/device-web/sharp-osa-le/soap/*");

  /**
   * Constructor for injecting dependencies.
   *
   * @param servletContext the servlet context.
   */
  @Autowired
  public SharpOsaInitializer(final ServletContext servletContext) {
    super(servletContext);
  }

  @Override
  protected void addFiltersMapping() {
    // The same filter is registered separately for each of the three path sets.
    registerFilterMapping(
        WebAppDefinitions.ServerFilters.FIX_SOAP_ENCODING_FILTER.getFilterName(), SOAP_SERVLET_URL_MAPPINGS);
    registerFilterMapping(
        WebAppDefinitions.ServerFilters.FIX_SOAP_ENCODING_FILTER.getFilterName(), SOAP_SERVLET_URL_MAPPINGS_TOSHIBA);
    registerFilterMapping(
        WebAppDefinitions.ServerFilters.FIX_SOAP_ENCODING_FILTER.getFilterName(), SOAP_SERVLET_URL_MAPPINGS_LE);
  }

  @Override
  protected void addServletsMapping() {
    // All three prefixes route to the one servlet named cxfSharpOsa, so a new prefix needs both a
    // filter mapping and a servlet mapping.
    addServletUrlMappings("cxfSharpOsa", SOAP_SERVLET_URL_MAPPINGS);
    addServletUrlMappings("cxfSharpOsa", SOAP_SERVLET_URL_MAPPINGS_TOSHIBA);
    addServletUrlMappings("cxfSharpOsa", SOAP_SERVLET_URL_MAPPINGS_LE);
  }
}
