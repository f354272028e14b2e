/*
 * Spring configuration that publishes the OSA SOAP inbound handler as a JAX-WS endpoint on a CXF
 * bus. The bus bean comes from the web app initializer, and the endpoint bean picks it by the
 * "cxfSharpOsaN2" qualifier.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.device.web.config.CxfEndpointConfig;
import com.brarorex.device.web.sharposan2.osa.OsaSoapInbound;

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

  @Bean(name = {"cxfSharpOsaN2"})
  public SpringBus springBus() {
    // Registers the initializer's bus under the name the endpoint bean asks for.
    return SharpOsaN2WebAppInitializer.getSpringBus();
  }

  @Bean(name = "sharpOsaServiceEndpoint")
  public Endpoint sharpOsaServiceEndpoint(
      @Autowired @Qualifier("cxfSharpOsaN2") Bus springBus) {
    EndpointImpl endpoint = CxfEndpointConfig.initEndpoint(springBus, osaSoapInbound);
    // A relative "/" address puts the service at the root of the path this bus's CXF servlet
    // serves.
    endpoint.publish("/");
    return endpoint;
  }


}
