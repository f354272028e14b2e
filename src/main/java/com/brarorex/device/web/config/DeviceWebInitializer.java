/*
 * At servlet container startup, builds an annotation-based Spring web context from four
 * configuration classes and hands it to a DispatcherServlet mapped to every path under
 * /device-web. It then adds an encoding filter on the same paths. Session tracking is limited to
 * cookies before anything is registered.
 */
package com.brarorex.device.web.config;

import jakarta.servlet.FilterRegistration;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.SessionTrackingMode;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Initialize main application context for device-based requests, initialize Spring MVC.
 */
@Profile("!test")
public class DeviceWebInitializer implements WebApplicationInitializer {
	
	private static final Logger logger = LoggerFactory.getLogger(DeviceWebInitializer.class);

	/**
	 * The URL path prefix after the scheme and host.
	 */
	public static final String DEVICE_WEB_URL_PREFIX = "/device-web";

	@Override
	public void onStartup(final ServletContext servletContext) {
		logger.debug("Registering new web application context for 'device-web'");
		// Sessions are tracked by cookie only, so session IDs are never rewritten into URLs.
		servletContext.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));

		AnnotationConfigWebApplicationContext ctx = new AnnotationConfigWebApplicationContext();
		// The context is only configured here, not refreshed; the DispatcherServlet refreshes it
		// when the servlet is initialized.
		ctx.register(WebPluginConfig.class, RedirectConfig.class, ThymeleafConfig.class, DeviceWebControllersConfig.class);
		ctx.setServletContext(servletContext);

		ServletRegistration.Dynamic registration = servletContext.addServlet("device-web", new DispatcherServlet(ctx));
		// A positive value makes the container create the servlet at startup instead of on the
		// first request, and lower values start earlier.
		registration.setLoadOnStartup(2);
		// For example, /device-web/abc/1 reaches this servlet, while /other does not.
		registration.addMapping(DEVICE_WEB_URL_PREFIX + "/*");
		
		addResourceUrlEncodingFilter(servletContext);
	}
	
	private void addResourceUrlEncodingFilter(final ServletContext servletContext) {
		FilterRegistration.Dynamic filter = servletContext.addFilter("customResourceUrlEncodingFilter", new CustomResourceUrlEncodingFilter());
		filter.setInitParameter("encoding", "UTF-8");
		filter.setInitParameter("forceEncoding", "true");
		// A null dispatcher-type set means REQUEST only, so forwards and includes skip this
		// filter; true places it after any filter mappings already declared.
		filter.addMappingForUrlPatterns(null, true, DEVICE_WEB_URL_PREFIX + "/*");
		
		logger.debug("Added CustomResourceUrlEncodingFilter for static resources");
	}
}
