package com.brarorex.device.web.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * An extension point for modifying properties on the UserSession prior to request processing continues.
 * Any exceptions thrown will be propagated. A return value of true indicates that processing should continue,
 * false will stop processing.
 */
public interface SecurityProvider {

    /**
     * A SecurityProvider implementation who's methods are invoked during pre-Handle
     * @param request The HttpServletRequest
     * @param response The HttpServletResponse
     * @return true if processing should continue, false will cancel processing.
     */
    boolean handle(final HttpServletRequest request,
                           final HttpServletResponse response);
}
