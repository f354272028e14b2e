/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import com.brarorex.server.standin.konica.KonicaPrinters;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.handler.Handler;
import jakarta.xml.ws.handler.HandlerResolver;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The printer's OpenAPI service as its WSDL describes it. The ports it hands out reach the printer
 * at the address set in their request context through {@link KonicaPrinters}, the stand-in for the
 * network, with the handler chain of the service's handler resolver.
 */
public class ClientService extends Service {

    public ClientService(URL wsdlDocumentLocation, QName serviceName) {
        super(wsdlDocumentLocation, serviceName);
    }

    @SuppressWarnings("rawtypes")
    public ClientServicePortTypes getOpenApiPort() {
        HandlerResolver resolver = getHandlerResolver();
        // The resolver gets a null PortInfo here, while the JAX-WS runtime passes one describing
        // the port being created.
        List<Handler> handlers = resolver == null ? new ArrayList<>() : new ArrayList<>(resolver.getHandlerChain(null));
        return KonicaPrinters.newPort(handlers);
    }
}
