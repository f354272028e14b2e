package com.brarorex.device.api.controller;

import com.brarorex.device.api.ApiConstants;
import com.brarorex.server.lang.device.session.EmbeddedSessionService;
import com.brarorex.server.lang.device.session.InvalidSessionException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Interceptor which validates existence of the session ID parameter in the relevant API URL path. The session ID path
 * variable is optional in the API controllers. Namely, APIs with no authenticated context don't take session ID
 * parameter. When the session ID exists in the path, this interceptor performs the session validation operation.
 */
@Component
public class SessionValidationInterceptor implements HandlerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(SessionValidationInterceptor.class);

    private final EmbeddedSessionService sessionService;

    @Autowired
    public SessionValidationInterceptor(final EmbeddedSessionService sessionService) {
        this.sessionService = sessionService;
    }

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response,
                             final Object handler) {
        // Set by the handler mapping once a path template matches. For Version 1 paths it holds
        // version, deviceId and sessionId.
        @SuppressWarnings("unchecked")
        Map<String, String> pathVariables = (Map<String, String>) request
                .getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);

        // Only paths with a sessionId template variable are validated. v2 paths never have one.
        if (hasSessionIdPathVariable(pathVariables)) {
            String sessionId = pathVariables.get(ApiConstants.SESSION_ID);
            try {
                sessionService.validate(sessionId);
            } catch (final InvalidSessionException e) {
                logger.error("Invalid session ID {} for API {}. Requested from {}", sessionId, request.getPathInfo(),
                             request.getRemoteAddr());
                // Rethrown so the request fails and ControllerExceptionHandler returns an
                // INVALID_SESSION response.
                throw e;
            }
        }

        // The handler always proceeds once validation passes or is not needed.
        return true;
    }

    @Override
    public void postHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler,
                           final ModelAndView modelAndView) {
        // no op
    }

    @Override
    public void afterCompletion(final HttpServletRequest request, final HttpServletResponse response,
                                final Object handler, final Exception ex) {
        // no op
    }

    private boolean hasSessionIdPathVariable(final Map<String, String> pathVariables) {
        // A null value fails the instanceof check, so it is treated the same as an absent
        // sessionId.
        return pathVariables != null && pathVariables.containsKey(ApiConstants.SESSION_ID) &&
                pathVariables.get(ApiConstants.SESSION_ID) instanceof String;
    }

}
