package com.brarorex.device.api.config;

import com.brarorex.device.api.StringToVersionConverter;
import com.brarorex.device.api.controller.SessionValidationInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.format.FormatterRegistry;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Web specific configuration for the Device API.
 *
 * <p> Note the component scan filters that ensure the scanner only picks up and processes annotated controller beans,
 * not any services.
 */
@Configuration
@ComponentScan(
        basePackages = {
                "com.brarorex.device.api"
        },
        useDefaultFilters = false,
        includeFilters = {
                @ComponentScan.Filter(Controller.class),
                @ComponentScan.Filter(Component.class)
        }
)
@EnableTransactionManagement
public class DeviceApiWebConfig extends WebMvcConfigurationSupport {

    private static final Logger logger = LoggerFactory.getLogger(DeviceApiWebConfig.class);

    // Found by this class's component scan, since the interceptor is annotated with @Component.
    private final SessionValidationInterceptor sessionValidationInterceptor;

    @Autowired
    public DeviceApiWebConfig(SessionValidationInterceptor sessionValidationInterceptor) {
        this.sessionValidationInterceptor = sessionValidationInterceptor;
    }

    // Debug logging only, on each refresh of the Device API context.
    @EventListener
    public void contextEvent(final ContextRefreshedEvent event) {
        logger.debug("Application context refreshed: {}", event.getApplicationContext());
    }

    /**
     * {@inheritDoc}
     *
     * <p> Adds any custom request interceptors for the Device API
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(sessionValidationInterceptor).addPathPatterns("/1*/**");
    }

    /**
     * {@inheritDoc}
     *
     * <p> Adds any custom formatters for the Device API
     */
    @Override
    public void addFormatters(FormatterRegistry registry) {
        // Lets parameters typed as a semantic Version bind from request strings such as "2.1.0".
        registry.addConverter(new StringToVersionConverter());
    }

    /**
     * Ensure spring uses our own custom request mapping handler in place of the default
     *
     * @return <code>MediaTypeVersionRequestMappingHandlerMapping</code>
     */
    @Override
    protected RequestMappingHandlerMapping createRequestMappingHandlerMapping() {
        // Overriding this hook is only possible because the class extends
        // WebMvcConfigurationSupport. Without it, the default mapping ignores @MediaTypeVersion
        // and only path, method and media type decide the handler.
        return new MediaTypeVersionRequestMappingHandlerMapping();
    }
}
