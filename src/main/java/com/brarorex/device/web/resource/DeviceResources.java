package com.brarorex.device.web.resource;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

/**
 * Interface that provides support to retrieve the web resources for a device.
 */
public interface DeviceResources {

    /**
     * Get all JavaScript sources for given request.
     *
     * @param request the request to get sources for
     * @return List of source paths
     */
    List<String> getJavaScriptSources(HttpServletRequest request);

    /**
     * Return the JavaScript variables to initialize on the browser.
     *
     * @param servletRequest
     *            The HTTP request for which to compute the variables
     * @return The JavaScript variables
     */
    Map<String, Object> getJavaScriptVariables(HttpServletRequest servletRequest);

    /**
     * Generate the full URI of the device prefix.
     *
     * @param deviceId
     *            The device ID
     * @return The URI prefix
     */
    String uriOfDevice(long deviceId);
    
    /**
     * Generate the full URI of the device prefix for current request.
     *
     * @param request
     *            The request for which to get the device ID
     * @return The URI prefix
     */
    String uriOfDevice(HttpServletRequest request);
    
    /**
     * Get the prefix used by this module.
     * 
     * @return the prefix used by this module
     */
    String fullUriPrefix();

    /**
     * Extract the device ID for the request.
     *
     * @param request
     *            The request for which to get the device ID
     * @return The device ID
     * @throws NumberFormatException
     *             If the device ID cannot be extracted, is not an integer, or no or out of range
     */
    long extractDeviceId(HttpServletRequest request);

    /**
     * Returns the URI to redirect to on an invalid credentials attempt.
     *
     * @param request
     *            The request for which to compute the redirect
     * @return The redirect URI
     */
    String uriOfRedirectOnError(HttpServletRequest request);

    /**
     * Return the expected user-agent string that requesting devices must provide for every request. Requests pertaining to Device Web that do not match this string will be
     * rejected. If this method returns {@code null}, no verification will take place for that networking device.
     *
     * @return The expected user-agent string
     */
    String getExpectedUserAgent();
}
