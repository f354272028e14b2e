package com.brarorex.device.web.config;

import org.apache.cxf.Bus;
import org.apache.cxf.feature.LoggingFeature;
import org.apache.cxf.interceptor.OneWayProcessorInterceptor;
import org.apache.cxf.jaxws.EndpointImpl;

/**
 * Holder for a static helper.
 */
public final class CxfEndpointConfig {

    /**
     * Create an {@link EndpointImpl} instance with common properties
     * and features, such as request/response logging.
     * <p>
     * <strong>
     * The endpoint is not published here; call {@link org.apache.cxf.jaxws.EndpointImpl#publish()} manually
     * AFTER initializing other endpoint
     * properties.
     * </strong>
     */
    public static EndpointImpl initEndpoint(Bus springBus, Object implementor) {
        // The caller still has to publish the endpoint.
        EndpointImpl endpoint = new EndpointImpl(springBus, implementor);
        endpoint.getProperties().put("org.apache.cxf.stax.force-start-document", Boolean.TRUE);
        // One-way messages are processed on the thread that received them rather than being handed
        // off.
        endpoint.getProperties().put(OneWayProcessorInterceptor.USE_ORIGINAL_THREAD, Boolean.TRUE);
        endpoint.getFeatures().add(new LoggingFeature());
        return endpoint;
    }
}
