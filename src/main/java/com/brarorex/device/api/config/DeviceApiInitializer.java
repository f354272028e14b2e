package com.brarorex.device.api.config;

import com.brarorex.device.api.ApiConstants;
import com.brarorex.device.api.VersionTwo;
import com.brarorex.device.api.config.auth.WebSecurityConfiguration;
import com.brarorex.server.lang.WebAppDefinitions;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRegistration;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Handles web application initialization by registering filters, servlets and exposing a root context for the
 * Device API REST Web Services. The servlet is started on load and handles requests beginning with
 * <code>/device-api/*</code>
 *
 */
@Profile("!test")
public class DeviceApiInitializer implements WebApplicationInitializer {

    private static final Logger logger = LoggerFactory.getLogger(DeviceApiInitializer.class);

    /**
     * Default URL pattern for the Device API web application.
     */
    private static final String URL_PATTERN = "/device-api/*";

    /**
     * URL pattern for version 2 of the Device API.
     */
    private static final String URL_PATTERN_V2 = "/"+ApiConstants.SERVLET_NAME +VersionTwo.PATTERN + "/*";

    // Servlet context attribute under which the device API dispatcher servlet exposes its web application context
    private static final String SECURITY_FILTER_CTX_ATTR = "org.springframework.web.servlet" +
            ".FrameworkServlet.CONTEXT." + ApiConstants.SERVLET_NAME;

    /**
     * Registers a new Spring web application context to expose the Device API web service beans.
     */
    @Override
    public void onStartup(final ServletContext servletContext) {
        logger.debug("Registering new web application context");
        final AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(DeviceApiWebConfig.class, WebSecurityConfiguration.class);
        context.setServletContext(servletContext);
        // Binds each request to its handling thread so request-scoped beans and
        // RequestContextHolder work.
        servletContext.addListener(new RequestContextListener());
        // The servlet refreshes this context when it initializes. It publishes the context under
        // "FrameworkServlet.CONTEXT." plus its registration name, which is the attribute
        // SECURITY_FILTER_CTX_ATTR names. The servlet must therefore stay registered as
        // ApiConstants.SERVLET_NAME.
        final DispatcherServlet dispatcherServlet = new DispatcherServlet(context);
        final ServletRegistration.Dynamic registration = servletContext.addServlet(ApiConstants.SERVLET_NAME,
                dispatcherServlet);
        // Initializes the servlet, and with it the context, at container startup. The security
        // filter proxy reads the context from the servlet context attribute. Without this, the
        // first request could pass through the filter before the context exists.
        registration.setLoadOnStartup(2);
        // Covers both "/device-api/1.x.0/..." and "/device-api/v2/..." requests.
        registration.addMapping(URL_PATTERN);
        // The device IP filter must already be registered under this name, or startup fails. It
        // applies to all Device API paths, not only v2.
        registerFilterMapping(WebAppDefinitions.ServerFilters.DEVICE_IP_FILTER.getFilterName(), URL_PATTERN,
                servletContext);
        // Mapped to v2 paths only, so Version 1 requests never pass through Spring Security.
        insertSpringSecurityFilterChain(servletContext);
    }

    /**
     * Fetches the defined filter from <code>servletContext</code> and sets all dispatcher types to it for the
     * provided <code>urlPattern</code>.
     *
     * @param filterName     The unique registration name of the filter
     * @param urlPattern     The URL pattern for which the filter receives requests
     * @param servletContext The servlet context the filter was registered to
     */
    private void registerFilterMapping(final String filterName, final String urlPattern,
                                       final ServletContext servletContext) {
        // Null when no filter with this name has been registered.
        final FilterRegistration filterRegistration= servletContext.getFilterRegistration(filterName);
        if (filterRegistration == null) {
            throw new IllegalArgumentException("Can't add url mapping for filter " + filterName + ": filter not found");
        }
        // Applies to every dispatcher type, including FORWARD and INCLUDE. Passing true places
        // this mapping after any filter mappings declared in the deployment descriptor.
        filterRegistration.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, urlPattern);
        logger.debug("New URL filter mapping added, filter name: {}, URL pattern: {}", filterName, urlPattern);
    }

    /**
     * Registers the Spring Security filter chain for the version 2 URL pattern, delegating to the bean in the
     * Device API web application context.
     *
     * @param servletContext The servlet context the filter is registered to
     */
    private void insertSpringSecurityFilterChain(ServletContext servletContext) {
        String filterName = "springSecurityFilterChain";
        // The proxy looks up a bean with this same name, so the security configuration must expose
        // it as "springSecurityFilterChain".
        DelegatingFilterProxy springSecurityFilterChain = new DelegatingFilterProxy(filterName);
        // Resolves the target bean from the Device API servlet's context rather than the root web
        // application context.
        springSecurityFilterChain.setContextAttribute(SECURITY_FILTER_CTX_ATTR);
        // Returns null when a filter with this name is already registered.
        FilterRegistration.Dynamic registration = servletContext.addFilter(filterName, springSecurityFilterChain);
        if (registration == null) {
            throw new IllegalStateException("Duplicate Filter registration for '" + filterName
                    + "'. Check to ensure the Filter is only configured once.");
        } else {
            // Needed because the mapping includes ASYNC dispatches.
            registration.setAsyncSupported(true);
            EnumSet<DispatcherType> dispatcherTypes = EnumSet.of(DispatcherType.REQUEST, DispatcherType.ERROR,
                    DispatcherType.ASYNC);
            // Passing false places this mapping before the descriptor-declared mappings, so on v2
            // paths it runs ahead of the device IP filter mapped above.
            registration.addMappingForUrlPatterns(dispatcherTypes, false, URL_PATTERN_V2);
            logger.debug("New URL filter mapping added, filter name: {}, URL pattern: {}", filterName, URL_PATTERN_V2);
        }
    }

}
