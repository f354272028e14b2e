/*
 * Spring configuration that exposes the inbound OSA SOAP handler as a JAX-WS endpoint on an Apache
 * CXF bus. The bus bean comes from the web app initializer's static accessor rather than being
 * built here. The endpoint bean is wired to that bus through its qualifier name.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.device.web.sharposan2.osa.OsaSoapInbound;

import jakarta.xml.ws.Endpoint;

import org.apache.cxf.Bus;
import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.feature.LoggingFeature;
import org.apache.cxf.jaxws.EndpointImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CxfEndpointConfig {

	@Autowired
	private OsaSoapInbound osaSoapInbound;

	@Bean(name = { "cxfSharpOsaN2" })
	public SpringBus springBus() {
		return SharpOsaN2WebAppInitializer.getSpringBus();
	}

	@Bean(name = { "sharpOsaServiceEndpoint" })
	public Endpoint sharpOsaServiceEndpoint(
			@Autowired @Qualifier("cxfSharpOsaN2") @SuppressWarnings("SpringJavaAutowiringInspection")
			final Bus springBus) {
		EndpointImpl endpoint = new EndpointImpl(springBus, osaSoapInbound);
		// Set before publishing so the property is already present when the endpoint starts.
		endpoint.getProperties().put("org.apache.cxf.stax.force-start-document", Boolean.TRUE);
		// Publishes at the relative address "/" on the given bus.
		endpoint.publish("/");
		endpoint.getFeatures().add(new LoggingFeature());
		return endpoint;
	}
}
