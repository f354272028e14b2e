/*
 * Publishes the HP web-service implementations as CXF SOAP endpoints on one shared bus, each under
 * a fixed relative address. The bus comes from a static accessor on HpWebAppInitializer and is
 * exposed as the bean named cxfHpOxpd. Every endpoint bean asks for that bus by qualifier and
 * hands its implementation to one private helper. The helper gives all six endpoints the same
 * property, a logging feature and the same injected addressing handler before publishing. Nothing
 * here is created while the test profile is active.
 */
package com.brarorex.device.web.hp;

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
import org.apache.cxf.feature.LoggingFeature;
import org.apache.cxf.jaxws.EndpointImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Responsible for initialising CXF endpoints, the endpoints define how the web-service functionality of the Device
 * Server is exposed.
 */
@Configuration
@Profile("!test")
public class HpCxfEndpointConfig {

    /**
     * A single instance, added to the handler chain of every endpoint built below.
     */
    @Autowired
    private HpAddressingHandler hpAddressingHandler;

    @Bean(name = "cxfHpOxpd")
    public SpringBus hpSpringBus() {
        return HpWebAppInitializer.getSpringBus();
    }

    /**
     * Properties, features and handlers are set before publish because publishing builds the
     * server from them. The address is relative, so "/quota" lands under wherever the bus is
     * served.
     */
    private Endpoint createAndPublishEndpoint(Object implementationInstance, Bus springBus, String relativeAddress) {
        EndpointImpl endpoint = new EndpointImpl(springBus, implementationInstance);
        // Asks the CXF StAX writer to always emit the XML start document on outgoing messages.
        endpoint.getProperties().put("org.apache.cxf.stax.force-start-document", Boolean.TRUE);
        endpoint.getFeatures().add(new LoggingFeature());
        endpoint.getHandlers().add(hpAddressingHandler);
        endpoint.publish(relativeAddress);

        return endpoint;
    }

    @Bean
    public Endpoint hpAuthenticationEndpoint(@Qualifier("cxfHpOxpd") SpringBus springBus, HpEntAuthenticationAgentService impl) {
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
