/*
 * Spring configuration that publishes the Sharp OSA SOAP inbound handler as a CXF JAX-WS endpoint.
 * The bus bean comes from the web app initializer, and the endpoint bean takes that exact bus
 * through its qualifier.
 */
package com.brarorex.device.web.sharposa;

import com.brarorex.device.web.config.CxfEndpointConfig;
import com.brarorex.device.web.sharposa.osa.OsaSoapInbound;

import jakarta.xml.ws.Endpoint;

import org.apache.cxf.Bus;
import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.jaxws.EndpointImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SharpCxfEndpointConfig {

  @Autowired private OsaSoapInbound osaSoapInbound;

  @Bean("cxfSharpOsa")
  public SpringBus springBus() {
    return SharpOsaWebAppInitializer.getSpringBus();
  }

  @Bean(name = "sharpOsaServiceEndpoint")
  public Endpoint sharpOsaServiceEndpoint(
      @Autowired @Qualifier("cxfSharpOsa") final Bus springBus) {
    final EndpointImpl endpoint = CxfEndpointConfig.initEndpoint(springBus, osaSoapInbound);
    // A relative "/" address puts the service at the root of the path the bus's servlet is mapped
    // to.
    endpoint.publish("/");
    return endpoint;
  }
}
