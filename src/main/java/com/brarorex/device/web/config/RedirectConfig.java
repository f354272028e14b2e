package com.brarorex.device.web.config;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * Overrides the Spring MVC default so that the default model is ignored on redirect.
 */
@Configuration
public class RedirectConfig {

    @Autowired
    private RequestMappingHandlerAdapter requestMappingHandlerAdapter;

    @PostConstruct
    public void init() {
        // With this set, model attributes are not appended to redirect URLs. Only explicitly added
        // redirect attributes are passed on.
        requestMappingHandlerAdapter.setIgnoreDefaultModelOnRedirect(true);
    }
}
