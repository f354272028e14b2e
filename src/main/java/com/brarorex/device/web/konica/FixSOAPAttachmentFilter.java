/*
 * Splits a multipart authentication request so that downstream SOAP processing sees only the first
 * MIME part, while the base64 payload of the second part is decoded and passed to two static
 * attachment holders. Only requests whose SOAPACTION header contains DevReqExtAuthenticate get the
 * wrapped request. The body is rewritten lazily, when a downstream component first asks for the
 * input stream during chain.doFilter.
 */
package com.brarorex.device.web.konica;

import com.brarorex.device.web.konica.openapi2.KMService;
import com.brarorex.server.lang.servlet.DelegatingServletInputStream;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixSOAPAttachmentFilter implements Filter {

  private static final Logger logger =
      LoggerFactory.getLogger(FixSOAPAttachmentFilter.class);

  private static final String CHARSET_NAME_UTF_8 = "UTF-8";

  // \r\n\r\n
  private static final String CRLF_2 = "\r\n\r\n";

  private static final String MIME_BOUNDARY = "MIME_boundary";

  /**
   * @see jakarta.servlet.Filter#doFilter(jakarta.servlet.ServletRequest,
   *     jakarta.servlet.ServletResponse, jakarta.servlet.FilterChain)
   */
  @Override
  public void doFilter(
      final ServletRequest request,
      final ServletResponse response,
      final FilterChain chain)
      throws IOException, ServletException {

    // The wrapper is built for every request but only passed on for authentication calls.
    final HttpServletRequestWrapper attachmentWrapper =
        new HttpServletRequestWrapper((HttpServletRequest) request) {

          private ServletInputStream fixedServletInputStream;

          /**
           * @see jakarta.servlet.ServletRequestWrapper#getInputStream()
           */
          @SuppressWarnings("resource")
          @Override
          public ServletInputStream getInputStream() throws IOException {

            // The rewritten stream is cached, so a second getInputStream call returns the same
            // stream instead of reading the already consumed original.
            if (this.fixedServletInputStream == null) {
              final ServletInputStream inputStream =
                  super.getInputStream();

              final ByteArrayOutputStream bufferOutput =
                  new ByteArrayOutputStream(2048);
              int data;

              while ((data = inputStream.read()) >= 0) {
                bufferOutput.write(data);
              }
              bufferOutput.close();
              final String request = bufferOutput.toString(StandardCharsets.UTF_8);
              logger.debug("request: {}", request);

              final InputStream fixedInputStream;

              if (request.contains(MIME_BOUNDARY)) {

                // Cuts the body just after the second occurrence of the boundary name and appends
                // --, turning that delimiter into the closing one. For example, a body of
                // --MIME_boundary, the SOAP part, --MIME_boundary, attachment headers, a blank
                // line, base64 text and --MIME_boundary-- becomes the SOAP part followed by
                // --MIME_boundary--.
                final String modifiedRequest =
                    request.substring(
                        0,
                        request.indexOf(MIME_BOUNDARY, request.indexOf(MIME_BOUNDARY)
                        + 1) + MIME_BOUNDARY.length()) + "--";
                logger.debug("modified request: {}", modifiedRequest);

                final String attachment =
                    request
                        .substring(request.indexOf(
                            MIME_BOUNDARY, request.indexOf(MIME_BOUNDARY) + 1));
                logger.debug("attachment: {}", attachment);

                // The base64 text starts after the first blank line (CRLF twice) in the second
                // part and ends before the next --MIME_boundary; commons-codec decoding skips
                // characters outside the base64 alphabet, such as the trailing CRLF.
                final String base64 =
                    attachment.substring(
                        attachment.indexOf(CRLF_2)
                        + CRLF_2.length(),
                        attachment.indexOf("--" + MIME_BOUNDARY,
                        /* start */ attachment.indexOf(CRLF_2) + 1));
                logger.debug("base64: {}", base64);

                final byte[] attachmentData =
                    Base64.decodeBase64(base64.getBytes(StandardCharsets.UTF_8));

                setAttachmentData(attachmentData);

                fixedInputStream =
                    new ByteArrayInputStream(modifiedRequest.getBytes(StandardCharsets.UTF_8));

              } else {
                fixedInputStream =
                    new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8));
              }

              this.fixedServletInputStream =
                  new DelegatingServletInputStream(fixedInputStream);
            }
            return this.fixedServletInputStream;
          }
        };

    // Both holders receive null before the chain runs, so for a request without an attachment null
    // is the last value passed rather than data from an earlier request.
    setAttachmentData(null);

    if ((((HttpServletRequest) request).getHeader("SOAPACTION") != null)
        && (((HttpServletRequest) request).getHeader("SOAPACTION").contains("DevReqExtAuthenticate"))) {

      chain.doFilter(attachmentWrapper, response);
    } else {
      chain.doFilter(request, response);
    }
  }

  /**
   * Passes the same array to both holders so that both receive the same value.
   */
  private void setAttachmentData(
      @Nullable
      final byte[] attachmentData) {

    KMService.setAttachmentData(attachmentData);
    KonicaSoapInbound.setAttachmentData(attachmentData);
  }
}
