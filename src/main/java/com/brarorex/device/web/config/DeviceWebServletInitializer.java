/*
 * Base class that lets subclasses add servlets, filters and their URL mappings to the servlet
 * context once the instance is built. init runs as a post-construct callback and calls four empty
 * hooks in a fixed order: filter registration, filter mapping, servlet registration, servlet
 * mapping. Subclasses override the hooks and call the protected helpers, which add components
 * through the shared servletContext. The mapping helpers look a component up by the name it was
 * registered under and throw IllegalArgumentException if none is found, so registration must come
 * before mapping.
 */
package com.brarorex.device.web.config;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRegistration;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An application component for configuring servlet module URL mapping during
 * application initialization.
 */
public abstract class DeviceWebServletInitializer {
    
    private static final Logger logger = LoggerFactory.getLogger(DeviceWebServletInitializer.class);

    public static final String REDIRECT_URL_PARAM = "redirect-url";

    protected final ServletContext servletContext;

    protected DeviceWebServletInitializer(final ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    protected void addFiltersRegistration() {}

    protected void addFiltersMapping() {}

    protected void addServletsRegistration() {}

    protected void addServletsMapping() {}

    /**
     * Order matters: each mapping hook relies on the matching registration hook having already
     * added the named filter or servlet.
     */
    @PostConstruct
    public void init() {
        addFiltersRegistration();
        addFiltersMapping();
        addServletsRegistration();
        addServletsMapping();
    }

    protected FilterRegistration.Dynamic registerFilter(final String filterName, 
            final Class<? extends Filter> filterClass) {
        // Per the Servlet API, this returns null if a filter with the same name is already
        // registered.
        return servletContext.addFilter(filterName, filterClass);
    }

    protected FilterRegistration registerFilterMapping(final String filter, final Set<String> urlPatterns) {
        FilterRegistration filterRegistration = servletContext.getFilterRegistration(filter);
        if (filterRegistration == null) {
            throw new IllegalArgumentException("Can't add url mapping for filter " + filter + ": filter not found");
        }
        // Applies the patterns to every dispatcher type, including forwards, includes, errors and
        // async dispatches; true matches them after previously declared mappings.
        filterRegistration.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class),
                true, urlPatterns.toArray(new String[0]));
        logger.debug("New URL filter mapping added, filter name: {}, URL pattern: {}" , filter , urlPatterns);
        return filterRegistration;
    }

    protected ServletRegistration.Dynamic registerServlet(final String servletName, 
            final Class<? extends Servlet> servletClass, @Nullable final Map<String, String> initParams) {
        ServletRegistration.Dynamic servletRegistration = servletContext.addServlet(servletName, servletClass);
        // A null map leaves the servlet with no init parameters.
        if (initParams != null) {
            servletRegistration.setInitParameters(initParams);
        }
        logger.debug("New servlet added, servlet name: {}, servlet class: {}, init params: {}", new Object[] {
                servletName, servletClass.getName(), initParams });
        return servletRegistration;
    }

    protected ServletRegistration addServletUrlMappings(final String servletName, final Set<String> urlPatterns) {
        ServletRegistration servletRegistration = servletContext.getServletRegistration(servletName);
        if (servletRegistration == null) {
            throw new IllegalArgumentException("Can't add url mapping for servlet " + servletName + ": servlet not found");
        }
        // The patterns are added to any mappings the servlet already has.
        servletRegistration.addMapping(urlPatterns.toArray(new String[0]));
        logger.debug("New servlet mapping added, servlet name: {}, URL mapping: {}" , servletName , urlPatterns);
        return servletRegistration;
    }

}
