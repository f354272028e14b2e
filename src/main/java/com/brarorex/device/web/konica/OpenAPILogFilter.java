/*
 * A Spring-managed servlet filter that builds on `LogFilter`. After the parent filter runs the
 * request, and only while this class's logger is at debug, it takes the filtered request and
 * response captures from the parent. It passes each as text, with the client's address, to the
 * injected `OpenAPILogger`. It then calls the parent's `cleanup`. `setOpenAPILogger` must have
 * been called before a request reaches the logging step.
 */
package com.brarorex.device.web.konica;

import com.brarorex.server.lang.ext.device.LogFilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
/** Helper that passes the filtered request/response logs on to the OpenAPI channel log */
public class OpenAPILogFilter extends LogFilter {
    private static final Logger logger = LoggerFactory.getLogger(OpenAPILogFilter.class);
    private OpenAPILogger openAPILogger;
    /**
     * Instance flag on the component; once the missing-capture warning has been written, later
     * requests skip it.
     */
    private boolean warningLogged;

    @Override
    public void doFilter(
            final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // The captures read below come from the parent and are read only after its `doFilter`
        // returns.
        super.doFilter(request, response, chain);
        if (logger.isDebugEnabled()) {
            final ByteArrayOutputStream requestLog = getFilteredRequestStream();
            final ByteArrayOutputStream responseLog = getFilteredResponseStream();
            // Both captures must exist; if either is null, nothing is logged for this request.
            if (requestLog == null || responseLog == null) {
                // Warn only once
                if (!warningLogged) {
                    logger.warn(
                            "Cannot write OpenAPI log as request/response logs are not initialized by LogFilter. Try changing LogFilter log level to debug.");
                    warningLogged = true;
                }
            } else {
                logOpenAPI(request.getRemoteAddr(), requestLog, responseLog);
            }
        }
        // Runs on every normal return, whether or not debug is on; an exception thrown by the
        // chain or by logging skips it.
        cleanup();
    }

    private void logOpenAPI(
            final String ipAddress,
            final ByteArrayOutputStream requestStream,
            final ByteArrayOutputStream responseStream)
            throws UnsupportedEncodingException {
        // The request is written before the response, so they appear in that order in the channel
        // log; `getString` is the parent's bytes-to-text step.
        openAPILogger.logOpenAPI(ipAddress, getString(requestStream));
        openAPILogger.logOpenAPI(ipAddress, getString(responseStream));
    }

    @Autowired
    public void setOpenAPILogger(final OpenAPILogger openAPILogger) {
        this.openAPILogger = openAPILogger;
    }
}
