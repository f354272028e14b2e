/*
 * Outside the test profile, this overrides the base initializer's mapping hook to bind the servlet
 * named cxfFujiXerox to one SOAP URL path.
 */
package com.brarorex.device.web.fujixerox;

import com.brarorex.device.web.config.DeviceWebServletInitializer;

import jakarta.servlet.ServletContext;

import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Configuration which controls SOAP application URL mappings for Fuji Xerox
 */
@Component
@Profile("!test")
public class FujiXeroxInitializer extends DeviceWebServletInitializer {

	/**
	 * Collections.singleton is immutable, so adding a path means replacing this set.
	 */
	private static final Set<String> SOAP_SERVLET_URL_MAPPINGS = Collections.singleton("/device-web/fx-ws/linkage");

	@Autowired
	public FujiXeroxInitializer(ServletContext servletContext) {
		super(servletContext);
	}

	@Override
	protected void addServletsMapping() {
		addServletUrlMappings("cxfFujiXerox", SOAP_SERVLET_URL_MAPPINGS);
	}


}
