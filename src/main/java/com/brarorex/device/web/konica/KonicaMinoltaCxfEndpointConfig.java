package com.brarorex.device.web.konica;

import com.brarorex.device.web.config.CxfEndpointConfig;

import jakarta.xml.ws.Endpoint;

import org.apache.cxf.Bus;
import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.jaxws.EndpointImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Skipped under the "test" profile, so tests publish no CXF endpoint.
 */
@Configuration
@Profile({"!test"})
public class KonicaMinoltaCxfEndpointConfig {
    @Autowired
    private KMDispatcher kmDispatcher;

    /**
     * Publish the {@link SpringBus} as a bean.
     *
     * @return the {@link SpringBus} that will route requests to the JAX-WS Web Service endpoints.
     */
    @Bean("cxfKonicaMinoltaOpenAPI")
    public SpringBus springBus() {
        // Returns the bus held by KonicaMinoltaWebAppInitializer instead of creating a new one.
        return KonicaMinoltaWebAppInitializer.getSpringBus();
    }

    /**
     * Publish the device's endpoint bean.
     *
     * @param cxfKonicaMinoltaOpenAPI the {@link SpringBus} defined in {@link #springBus()}
     * @return the published endpoint
     */
    @Bean(name = "kmDispatcherEndpoint")
    public Endpoint kmDispatcherEndpoint(@Autowired @Qualifier("cxfKonicaMinoltaOpenAPI") Bus cxfKonicaMinoltaOpenAPI) {
        // The bus is chosen by qualifier, so kmDispatcher is bound to the Konica Minolta bus and
        // no other.
        return createEndpoint(kmDispatcher, cxfKonicaMinoltaOpenAPI);
    }

    private Endpoint createEndpoint(Object endpointClass, Bus springBus) {
        final EndpointImpl endpoint = CxfEndpointConfig.initEndpoint(springBus, endpointClass);
        // Published at the root path of this bus.
        endpoint.publish("/");
        return endpoint;
    }
}
