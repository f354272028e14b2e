/*
 * Runs every registered security provider whose module handles the request URI before a controller
 * handler runs, then requires an authenticated user session. An unauthenticated request gets
 * through only when its handler is a method on the language selection controller. A provider
 * returning false, or a missing login, ends in a CredentialNotFoundException rather than a false
 * return. EXCLUDE_PATHS holds the login page path and a pattern under /dynamic-resources.
 */
package com.brarorex.device.web.security;

import com.brarorex.device.web.ModuleRegistry;
import com.brarorex.device.web.controller.LanguageSelectionController;
import com.brarorex.device.web.controller.LoginController;
import com.brarorex.device.web.session.UserSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.login.CredentialNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * An interceptor which invokes all SecurityProviders.
 */
@Component
public class SecurityInterceptor implements HandlerInterceptor {

    public static final Set<String> EXCLUDE_PATHS = new HashSet<>(
            Arrays.asList(LoginController.PAGE_PATH,
                    "/dynamic-resources/*/**")
    );

    private static final Logger logger = LoggerFactory.getLogger(SecurityInterceptor.class);

    private final UserSession userSession;

    /**
     * Spring fills this with every SecurityProvider bean, so providers run in the set's iteration
     * order.
     */
    private final Set<SecurityProvider> providers;

    private final ModuleRegistry moduleRegistry;

    @Autowired
    public SecurityInterceptor(final UserSession userSession,
            final Set<SecurityProvider> providers,
            final ModuleRegistry moduleRegistry) {
        this.userSession = userSession;
        this.providers = providers;
        this.moduleRegistry = moduleRegistry;
        logger.debug("Created SecurityInterceptor");
    }

    @Override
    public boolean preHandle(final HttpServletRequest request,
                             final HttpServletResponse response,
                             final Object handler) throws Exception {

        // allMatch stops at the first provider returning false, so later providers are skipped;
        // with no provider handling the URI the result is true, and exceptions from handle
        // propagate unchanged.
        boolean providersSucceeded = providers.stream()
                .filter(p -> moduleRegistry.isHandlingUri(p, request.getRequestURI()))
                .allMatch(p -> p.handle(request, response));

        if (providersSucceeded) {
            if (userSession.isAuthenticated()) {
                return true;
            } else if (handler instanceof HandlerMethod &&
                    ((HandlerMethod) handler).getBean() instanceof LanguageSelectionController) {
                return true;
            }
        }
        // Reached when a provider returned false, or when no user is logged in and the handler is
        // not the language selection controller.
        throw new CredentialNotFoundException();
    }

}
