package com.brarorex.device.web.konica;

import com.brarorex.server.lang.WebAppDefinitions;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRegistration;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("!test")
@Component
public class KonicaMinoltaInitializer {
    private static final Logger logger = LoggerFactory.getLogger(KonicaMinoltaInitializer.class);
    private static final String OPEN_API_URL_PATTERN = "/OpenAPI/*";

    private final ServletContext servletContext;
    private final OpenAPILogFilter openAPILogFilter;

    @Autowired
    public KonicaMinoltaInitializer(final ServletContext servletContext, final OpenAPILogFilter openAPILogFilter) {
        this.servletContext = servletContext;
        this.openAPILogFilter = openAPILogFilter;
    }

    @PostConstruct
    public void init() {
        logger.debug("Registering filter for konica minolta");
        // filters
        registerFilter("OpenAPILogFilter", openAPILogFilter, OPEN_API_URL_PATTERN);
        registerFilter("FixSOAPAttachmentFilter", FixSOAPAttachmentFilter.class, OPEN_API_URL_PATTERN);
        registerFilter("FixSOAPResponseFilter", FixSOAPResponseFilter.class, OPEN_API_URL_PATTERN);
        // Only adds a mapping: the device IP filter is looked up by name and must already be
        // registered, otherwise registerFilterMapping throws IllegalArgumentException and init
        // fails.
        registerFilterMapping(WebAppDefinitions.ServerFilters.DEVICE_IP_FILTER.getFilterName(), OPEN_API_URL_PATTERN);
        // mappings
        registerWSSpringServletMapping();
    }


    private FilterRegistration.Dynamic registerFilter(final String filterName, final Class<? extends Filter> filterClass, final String urlPattern) {
        logger.debug("Registering filter Name: {}, URL Pattern: {}", filterName, urlPattern);
        return registerFilterUrlMapping(servletContext.addFilter(filterName, filterClass), urlPattern);
    }

    /**
     * Instance overload: the injected OpenAPILogFilter bean is registered as is, whereas the Class
     * overload leaves creating the filter object to the container.
     */
    private FilterRegistration.Dynamic registerFilter(final String filterName, final Filter filter, final String urlPattern) {
        logger.debug("Registering filter Name: {}, URL Pattern: {}", filterName, urlPattern);
        return registerFilterUrlMapping(servletContext.addFilter(filterName, filter), urlPattern);
    }

    private FilterRegistration.Dynamic registerFilterUrlMapping(final FilterRegistration.Dynamic filter,
                                                                String urlPattern) {
        // Mapped for every dispatcher type, so the filter also runs on forwards, includes, errors
        // and async dispatches. isMatchAfter true appends each mapping after those already
        // declared, so the order of calls in init sets the relative order of these mappings.
        filter.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, urlPattern);
        return filter;
    }

    private void registerWSSpringServletMapping() {
        // The servlet must be registered under SERVLET_NAME before this runs; onStartup in
        // KonicaMinoltaWebAppInitializer does that.
        final ServletRegistration servletRegistration = servletContext.getServletRegistration(KonicaMinoltaWebAppInitializer.SERVLET_NAME);
        servletRegistration.addMapping(OPEN_API_URL_PATTERN);

        logger.debug("New servlet mapping added, servlet name: {}, URL mapping: {}",
                KonicaMinoltaWebAppInitializer.SERVLET_NAME, OPEN_API_URL_PATTERN);
    }

    private void registerFilterMapping(String filterName, String urlPattern) {
        final FilterRegistration filterRegistration = servletContext.getFilterRegistration(filterName);
        if (filterRegistration == null) {
            throw new IllegalArgumentException("Can't add url mapping for filter " + filterName + ": filter not found");
        }
        filterRegistration.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, urlPattern);

        logger.debug("New URL filter mapping added, filter name: {}, URL pattern: {}", filterName, urlPattern);
    }

}
