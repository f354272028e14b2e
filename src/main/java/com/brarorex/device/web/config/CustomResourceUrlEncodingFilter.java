/*
 * Runs two filters as one. The encoding step runs first and hands the wrapped request and response
 * to a private ResourceUrlEncodingFilter, which then continues the real chain.
 */
package com.brarorex.device.web.config;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.servlet.resource.ResourceUrlEncodingFilter;

/**
 * Sets the character encoding of device-web requests and responses (init parameters "encoding" and
 * "forceEncoding", as for {@link CharacterEncodingFilter}) and then lets
 * {@link ResourceUrlEncodingFilter} rewrite the links to static resources that pages encode through
 * the response, so they point at the versioned resource names.
 */
public class CustomResourceUrlEncodingFilter extends CharacterEncodingFilter {

    private final ResourceUrlEncodingFilter resourceUrlEncodingFilter = new ResourceUrlEncodingFilter();

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
                                    final FilterChain filterChain) throws ServletException, IOException {
        // The lambda is the FilterChain given to the encoding step. Once the encoding is set, it
        // calls the resource filter with that request and response, and that filter in turn calls
        // the outer chain.
        super.doFilterInternal(request, response,
                (encodedRequest, encodedResponse) ->
                        resourceUrlEncodingFilter.doFilter(encodedRequest, encodedResponse, filterChain));
    }
}
