/*
 * Spring configuration for the SOAP side. It registers the shared CXF bus under the bean name
 * cxfFujiFilm and publishes a JAX-WS endpoint for the linkage service on that bus. Endpoint
 * creation is delegated to the common CxfEndpointConfig helper.
 */
package com.brarorex.device.web.fujifilm;

import com.brarorex.device.web.config.CxfEndpointConfig;
import com.brarorex.device.web.fujifilm.soap.linkage.LinkageService;

import jakarta.xml.ws.Endpoint;

import org.apache.cxf.Bus;
import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.jaxws.EndpointImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FujiFilmCxfEndpointConfig {

    @Autowired
    private LinkageService linkageService;

    @Bean("cxfFujiFilm")
    public SpringBus springBus() {
        // Returns the bus held by the web app initializer, so the bean and the initializer share
        // one instance.
        return FujiFilmWebAppInitializer.getSpringBus();
    }

    @Bean(name = "fujiFilmServiceEndpoint")
    public Endpoint fujiFilmServiceEndpoint(@Autowired @Qualifier("cxfFujiFilm") Bus springBus) {
        EndpointImpl endpoint = CxfEndpointConfig.initEndpoint(springBus, linkageService);
        // Published at the root path, relative to the address under which the bus is served.
        endpoint.publish("/");
        return endpoint;
    }
}
