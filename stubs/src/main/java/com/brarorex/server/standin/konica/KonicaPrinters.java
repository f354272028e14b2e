/*
 * Stands in for the network between the back end and Konica Minolta printers: the OpenAPI ports
 * the SDK stand-in hands out reach the stand-in printers switched on here by address, in memory,
 * and a printer's WebDAV upload to the server reaches the host's scan folder.
 */
package com.brarorex.server.standin.konica;

import com.brarorex.server.host.HostData;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.ConfigManager;
import com.konicaminolta.service.extopenapi.ClientServicePortTypes;
import com.konicaminolta.service.extopenapi.TypeImageTransferProtocolSettingWebDavConfiguration;
import com.sun.xml.ws.client.ClientTransportException;

import jakarta.xml.ws.Binding;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.handler.Handler;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class KonicaPrinters {

    private static final Map<String, KonicaStandInPrinter> PRINTERS = new ConcurrentHashMap<>();
    private static final Map<String, KonicaPrinterWeb> WEB = new ConcurrentHashMap<>();
    private static final String WEBDAV_PATH = "/webdav/";

    private KonicaPrinters() {
    }

    /**
     * Switches a printer on at host:port (its OpenAPI port), with its web side at the host. The
     * first printer at a host gives the web side its product name.
     */
    public static KonicaStandInPrinter start(String host, int port, KonicaStandInPrinter printer) {
        WEB.computeIfAbsent(host, h -> new KonicaPrinterWeb(h, printer.getProductName()));
        PRINTERS.put(host + ":" + port, printer);
        return printer;
    }

    /** Switches the printer at host:port off: it no longer answers. */
    public static void stop(String host, int port) {
        PRINTERS.remove(host + ":" + port);
    }

    /** The web side (device description, WebDAV folder) of the printers at the host, or null. */
    public static KonicaPrinterWeb web(String host) {
        return WEB.get(host);
    }

    /**
     * The printer answering at host:port (its OpenAPI port), or null. A Konica Minolta or Sindoh
     * device of the host's data whose address and OpenAPI port these are has its printer switched
     * on at the first call, with the administrator its configuration names.
     */
    public static synchronized KonicaStandInPrinter at(String host, int port) {
        KonicaStandInPrinter printer = PRINTERS.get(host + ":" + port);
        if (printer != null) {
            return printer;
        }
        HostData data = HostData.current();
        for (HostData.DeviceData device : data.devices) {
            boolean sindoh = device.type.startsWith("EXT_SINDOH");
            if (!sindoh && !device.type.startsWith("EXT_KONICA_MINOLTA")) {
                continue;
            }
            String prefix = sindoh ? "ext-device.sindoh." : "ext-device.konica-minolta.";
            boolean ssl = !"N".equalsIgnoreCase(data.deviceConfig(device, prefix + "openapi.ssl.enabled"));
            String configured = data.deviceConfig(device, prefix + (ssl ? "openapi.sslport" : "openapi.non-sslport"));
            int devicePort = configured.isBlank() ? (ssl ? 50003 : 50001) : Integer.parseInt(configured.trim());
            String address = data.deviceConfig(device, "system.hostname");
            if (devicePort == port && host.equals(address.isBlank() ? device.networkAddress : address)) {
                return start(host, port, new KonicaStandInPrinter(
                        sindoh ? "SINDOH stand-in" : "KONICA MINOLTA stand-in",
                        data.deviceConfig(device, "ext-device.admin.username"),
                        data.deviceConfig(device, "ext-device.admin.password")));
            }
        }
        return null;
    }

    /**
     * A printer's WebDAV upload to the server (folder /webdav/<scan job id>, the server's WebDAV
     * password): the file lands in that job's folder under the host's scan WebDAV root.
     */
    static void upload(TypeImageTransferProtocolSettingWebDavConfiguration dav, String name, byte[] content)
            throws IOException {
        HostData data = HostData.current();
        if (!Objects.equals(dav.getPassword(), data.serverConfig.get("webdav.server.password"))) {
            throw new IOException("401 Unauthorized");
        }
        if (!dav.getFolder().startsWith(WEBDAV_PATH)) {
            throw new IOException("404 Not Found: " + dav.getFolder());
        }
        Path root = Path.of(new ExtDeviceAPI(data, null).getScanRuntimeWebDavRootDirectory(new ConfigManager(data)));
        Files.write(root.resolve(dav.getFolder().substring(WEBDAV_PATH.length())).resolve(name), content);
    }

    /** A port that sends each call to the printer at the endpoint address set in its request context. */
    @SuppressWarnings("rawtypes")
    public static ClientServicePortTypes newPort(List<Handler> handlers) {
        Map<String, Object> requestContext = Collections.synchronizedMap(new HashMap<>());
        Map<String, Object> responseContext = Collections.synchronizedMap(new HashMap<>());
        // The handlers given here and through setHandlerChain are only stored and handed back, and
        // no call ever passes through them, whereas JAX-WS runs each handler of the chain on every
        // outgoing and incoming message.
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
                        // Endpoint references are refused here, while a JAX-WS port with a SOAP
                        // binding returns one.
                        case "getEndpointReference":
                            throw new UnsupportedOperationException("no endpoint references");
                        case "toString": return "OpenAPI port " + requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default: break;
                    }
                    Object address = requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
                    if (address == null) {
                        throw new WebServiceException("No endpoint address set");
                    }
                    URI uri = URI.create(address.toString());
                    KonicaStandInPrinter printer = at(uri.getHost(), uri.getPort());
                    if (printer == null) {
                        throw new ClientTransportException(new ConnectException("Connection refused: " + address));
                    }
                    try {
                        // The printer gets the caller's own argument objects and Holders, not the
                        // copies that JAX-WS would make by marshalling them to SOAP, so whatever
                        // the printer stores stays shared with the caller, and a failing call
                        // rethrows the printer's own exception.
                        return method.invoke(printer, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

}
