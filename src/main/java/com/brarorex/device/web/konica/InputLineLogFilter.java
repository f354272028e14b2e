/*
 * Logs the raw request body line by line at debug level as downstream code reads it. Each request
 * is wrapped so that getInputStream returns a stream that forwards every byte from the original
 * stream while collecting it into a line buffer, emitting and resetting the buffer at each
 * newline. Logging happens only as bytes are consumed, so a body nobody reads is never logged.
 */
package com.brarorex.device.web.konica;

import biz.papercut.pcng.util.LoggerSupplier;

import com.google.common.annotations.VisibleForTesting;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class InputLineLogFilter implements Filter {

  private static final LoggerSupplier LOGGER_SUPPLIER =
      new LoggerSupplier(LoggerFactory.getLogger(InputLineLogFilter.class));

  @VisibleForTesting
  /* package */ static Logger getLogger() {
    return LoggerSupplier.getLogger(LOGGER_SUPPLIER);
  }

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

    final HttpServletRequestWrapper logRequestWrapper =
        new HttpServletRequestWrapper((HttpServletRequest) request) {

          // Both fields are set together on the first getInputStream call and reused afterwards.
          private ServletInputStream originalInputStream;
          private ServletInputStream loggingInputStream;

          class LoggingServletInputStream extends ServletInputStream {

            /**
             * Holds the bytes of the current line since the last newline; text after the final
             * newline is not logged.
             */
            private String inputLine = "";

            private boolean finished;

            /**
             * @see jakarta.servlet.ServletInputStream#read()
             */
            @SuppressWarnings("resource")
            @Override
            public int read() throws IOException {
              // Only the single-byte read is overridden; the InputStream bulk read methods fall
              // back to calling this one, so every byte passes through here.
              final int data = originalInputStream.read();

              if (data >= 0) {

                // Each byte is widened to a char, so multi-byte UTF-8 characters are logged as
                // separate characters, not as decoded text.
                this.inputLine =
                    this.inputLine + (char) data;

                if (this.inputLine.endsWith("\n")) {

                  // Trimming trailing whitespace removes the newline and any carriage return
                  // before logging.
                  InputLineLogFilter.getLogger().debug("http in: {}", StringUtils.trimTrailingWhitespace(this.inputLine));

                  this.inputLine = "";
                }

              } else {
                // Reaching end of stream marks the stream finished for isFinished.
                this.finished = true;
              }
              return data;
            }

            /**
             * @see jakarta.servlet.ServletInputStream#isFinished()
             */
            @Override
            public boolean isFinished() {

              return this.finished;
            }

            /**
             * @see jakarta.servlet.ServletInputStream#isReady()
             */
            @Override
            public boolean isReady() {

              // not used
              return true;
            }

            /**
             * @see jakarta.servlet.ServletInputStream#setReadListener(jakarta.servlet.ReadListener)
             */
            @Override
            public void setReadListener(final ReadListener readListener) {

              // not used
            }
          }

          /**
           * @see jakarta.servlet.ServletRequestWrapper#getInputStream()
           */
          @Override
          public ServletInputStream getInputStream() throws IOException {

            if (this.originalInputStream == null) {
              this.originalInputStream =
                  super.getInputStream();
              this.loggingInputStream =
                  new LoggingServletInputStream();
            }
            return this.loggingInputStream;
          }
        };

    chain.doFilter(logRequestWrapper, response);
  }
}
