/*
 * Exposes the injected ExtensibleSessionLocaleResolver as the "localeResolver" bean. That is the
 * bean name the DispatcherServlet looks up, so every MVC locale lookup goes through it.
 */
package com.brarorex.device.web.resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.config.annotation.DelegatingWebMvcConfiguration;

@Configuration
public class WebMvcConfiguration extends DelegatingWebMvcConfiguration {

  private final ExtensibleSessionLocaleResolver extensibleSessionLocaleResolver;

  @Autowired
  public WebMvcConfiguration(
      final ExtensibleSessionLocaleResolver extensibleSessionLocaleResolver) {
    this.extensibleSessionLocaleResolver = extensibleSessionLocaleResolver;
  }

  @Bean
  public LocaleResolver localeResolver() {
    return this.extensibleSessionLocaleResolver;
  }
}
