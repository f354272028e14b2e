/*
 * Spring MVC configuration that registers the device locale interceptor for device pages and
 * exposes the URI factory and URI helper as beans.
 */
package com.brarorex.device.web.konica.config;

import com.brarorex.device.web.konica.KMDeviceManager;
import com.brarorex.device.web.konica.helper.KMRequestUriHelper;
import com.brarorex.device.web.konica.service.KMDeviceControllerUriFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
public class KMWebPluginConfig implements WebMvcConfigurer {

  @Autowired
  @Qualifier("konicaDeviceManager")
  private KMDeviceManager deviceManager;

  @Override
  public void addInterceptors(final InterceptorRegistry registry) {
    // Calling kmRequestUriHelper() inside a @Configuration class goes through its proxy, so the
    // interceptor gets the container's helper bean rather than a second instance.
    InterceptorRegistration interceptorRegistration =
        registry.addInterceptor(new DeviceLocaleInterceptor(deviceManager, kmRequestUriHelper()));
    // The single * matches one path segment, so pages at any depth below
    // /konica/ioption/{segment}/ are covered, except boot.html directly under that segment, which
    // gets no locale set.
    interceptorRegistration.addPathPatterns("/konica/ioption/*/**");
    interceptorRegistration.excludePathPatterns("/konica/ioption/*/boot.html");
  }

  @Bean
  public KMDeviceControllerUriFactory kmDeviceControllerUriFactory() {
    return new KMDeviceControllerUriFactory();
  }

  @Bean
  public KMRequestUriHelper kmRequestUriHelper() {
    return new KMRequestUriHelper();
  }
}
