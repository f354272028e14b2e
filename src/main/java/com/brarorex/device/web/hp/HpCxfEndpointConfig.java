/*
 * Publishes six HP SOAP services as JAX-WS endpoints on one CXF bus, each at its own relative
 * address: authentication, authorization, quota, statistics, scan events and accessories events.
 * The bus comes from HpWebAppInitializer and is exposed as the "cxfHpOxpd" bean, which every
 * endpoint bean receives by qualifier. createAndPublishEndpoint builds each endpoint through
 * CxfEndpointConfig, attaches the shared HpAddressingHandler and publishes it. None of this is
 * registered when the "test" profile is active.
 */
package com.brarorex.device.web.hp;

import com.brarorex.device.web.config.CxfEndpointConfig;
import com.brarorex.device.web.hp.ent.accessories.HpEntAccessoriesEventService;
import com.brarorex.device.web.hp.ent.auth.HpEntAuthenticationAgentService;
import com.brarorex.device.web.hp.ent.auth.HpEntAuthorizationAgentService;
import com.brarorex.device.web.hp.quota.HpQuotaService;
import com.brarorex.device.web.hp.scan.HpScanEventService;
import com.brarorex.device.web.hp.soap.HpAddressingHandler;
import com.brarorex.device.web.hp.statistics.HpStatisticsService;

import jakarta.xml.ws.Endpoint;

import org.apache.cxf.Bus;
import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.jaxws.EndpointImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile(value = {"!test"})
public class HpCxfEndpointConfig {

    @Autowired
    private HpAddressingHandler hpAddressingHandler;

    // Naming the bean lets each endpoint method pick this bus with @Qualifier.
    @Bean(name = "cxfHpOxpd")
    public SpringBus hpSpringBus() {
        return HpWebAppInitializer.getSpringBus();
    }

    private Endpoint createAndPublishEndpoint(Object implementationInstance, Bus springBus, String relativeAddress) {
        EndpointImpl endpoint = CxfEndpointConfig.initEndpoint(springBus, implementationInstance);
        // The handler is added before publish, so it is already in the chain when the endpoint
        // goes live; one HpAddressingHandler instance is shared by all six endpoints.
        endpoint.getHandlers().add(hpAddressingHandler);
        endpoint.publish(relativeAddress);
        return endpoint;
    }

    @Bean
    public Endpoint hpAuthenticationEndpoint(@Qualifier("cxfHpOxpd") SpringBus springBus, HpEntAuthenticationAgentService impl) {
        // "/atn" serves the authentication agent and "/atz" the authorization agent; every address
        // must be distinct on the shared bus.
        return createAndPublishEndpoint(impl, springBus, "/atn");
    }

    @Bean
    public Endpoint hpAuthorizationEndpoint(@Qualifier("cxfHpOxpd") SpringBus springBus, HpEntAuthorizationAgentService impl) {
        return createAndPublishEndpoint(impl, springBus, "/atz");
    }

    @Bean
    public Endpoint hpQuotaEndpoint(@Qualifier("cxfHpOxpd") SpringBus springBus, HpQuotaService impl) {
        return createAndPublishEndpoint(impl, springBus, "/quota");
    }

    @Bean
    public Endpoint hpStatisticsEndpoint(@Qualifier("cxfHpOxpd") SpringBus springBus, HpStatisticsService impl) {
        return createAndPublishEndpoint(impl, springBus, "/stats");
    }

    @Bean
    public Endpoint hpScanEventsEndpoint(@Qualifier("cxfHpOxpd") SpringBus springBus, HpScanEventService impl) {
        return createAndPublishEndpoint(impl, springBus, "/scan-events");
    }

    @Bean
    public Endpoint hpAccessoriesEventEndpoint(@Qualifier("cxfHpOxpd") SpringBus springBus, HpEntAccessoriesEventService impl) {
        return createAndPublishEndpoint(impl, springBus, "/accessories-event");
    }
}
