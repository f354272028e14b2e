/*
 * Stands in for the network between the back end and Konica Minolta printers: the OpenAPI ports
 * the SDK stand-in hands out reach the stand-in printers registered here by address, in memory.
 */
package com.brarorex.server.standin.konica;

import com.konicaminolta.service.extopenapi.ClientServicePortTypes;
import com.sun.xml.ws.client.ClientTransportException;

import jakarta.xml.ws.Binding;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.handler.Handler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KonicaPrinters {

    private static final Map<String, KonicaStandInPrinter> PRINTERS = new ConcurrentHashMap<>();

    private KonicaPrinters() {
    }

    /** Puts a printer on the network at host:port (its OpenAPI port). */
    public static void attach(String host, int port, KonicaStandInPrinter printer) {
        PRINTERS.put(host + ":" + port, printer);
    }

    public static void detach(String host, int port) {
        PRINTERS.remove(host + ":" + port);
    }

    /** The printer answering at host:port (its OpenAPI port), or null. */
    public static KonicaStandInPrinter at(String host, int port) {
        return PRINTERS.get(host + ":" + port);
    }

    /** A port that sends each call to the printer at the endpoint address of its request context. */
    @SuppressWarnings("rawtypes")
    public static ClientServicePortTypes newPort(String defaultAddress, List<Handler> handlers) {
        Map<String, Object> requestContext = new ConcurrentHashMap<>();
        Map<String, Object> responseContext = new ConcurrentHashMap<>();
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, defaultAddress);
        Binding binding = new Binding() {
            private List<Handler> chain = new ArrayList<>(handlers);

            @Override
            public List<Handler> getHandlerChain() {
                return new ArrayList<>(chain);
            }

            @Override
            public void setHandlerChain(List<Handler> chain) {
                this.chain = new ArrayList<>(chain);
            }

            @Override
            public String getBindingID() {
                return "http://schemas.xmlsoap.org/wsdl/soap/http";
            }
        };
        return (ClientServicePortTypes) Proxy.newProxyInstance(KonicaPrinters.class.getClassLoader(),
                new Class<?>[] {ClientServicePortTypes.class, BindingProvider.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRequestContext": return requestContext;
                        case "getResponseContext": return responseContext;
                        case "getBinding": return binding;
                        case "getEndpointReference":
                            throw new UnsupportedOperationException("no endpoint references");
                        case "toString": return "OpenAPI port " + requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default: break;
                    }
                    String address = String.valueOf(requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
                    URI uri = URI.create(address);
                    KonicaStandInPrinter printer = at(uri.getHost(), uri.getPort());
                    if (printer == null) {
                        throw new ClientTransportException(new ConnectException("Connection refused: " + address));
                    }
                    try {
                        return method.invoke(printer, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

}
