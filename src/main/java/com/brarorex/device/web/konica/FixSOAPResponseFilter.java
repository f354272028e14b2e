/*
 * Makes device report calls, identified by a SOAPAction containing the DevRptExt operation URI,
 * answer with an empty 200 XML response. Content length, content type and status are set before
 * the chain runs, and the response wrapper drops any later 202 status while passing other codes
 * through. All other requests pass unchanged.
 */
package com.brarorex.device.web.konica;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class FixSOAPResponseFilter implements Filter {

  @Override
  public void doFilter(
      final ServletRequest request,
      final ServletResponse response,
      final FilterChain chain)
      throws IOException, ServletException {

    final boolean normalizeHttpResponse = isNormalizeDeviceReport(request);

    if ((response instanceof HttpServletResponse) && normalizeHttpResponse) {

      final HttpServletResponse httpServletResponse =
          (HttpServletResponse) response;

      // Device reports get an empty 200 response; a later 202 status is ignored.
      httpServletResponse.setContentLength( 0 );
      httpServletResponse.setHeader( "Content-Type", "text/xml; charset=\"utf-8\"" );
      // What we are normalising to.
      httpServletResponse.setStatus(200);

      chain.doFilter(
          request,
          new HttpServletResponseWrapper(httpServletResponse) {

            @Override
            public void setStatus(final int sc) {

              // Only 202 is filtered; an error code set downstream still replaces the preset 200.
              if (sc != 202) {
                super.setStatus(sc);
              }
            }
          });
    } else {
      chain.doFilter(request, response);
    }
  }

  boolean isNormalizeDeviceReport(final ServletRequest request) {

    // StringUtils.contains returns false for a missing header, so requests without SOAPAction are
    // never normalised.
    return StringUtils.contains(
      ((HttpServletRequest) request).getHeader("SOAPAction"),
      "http://www.konicaminolta.com/service/ExtOpenAPI#DevRptExt");
  }
}
