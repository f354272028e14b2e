/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import com.brarorex.server.standin.konica.KonicaPrinters;

import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.handler.Handler;
import jakarta.xml.ws.handler.HandlerResolver;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The printer's OpenAPI service as the WSDL describes it. Ports it hands out reach the printer at
 * the address set in their request context (or the WSDL's default address) through
 * {@link KonicaPrinters}, the stand-in for the network.
 */
public class ClientService {

    private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";

    private final String defaultAddress;
    private HandlerResolver handlerResolver;

    public ClientService(URL wsdlDocumentLocation, QName serviceName) {
        if (wsdlDocumentLocation == null) {
            throw new WebServiceException("No WSDL for service " + serviceName);
        }
        try (InputStream in = wsdlDocumentLocation.openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Document wsdl = factory.newDocumentBuilder().parse(in);
            Element definitions = wsdl.getDocumentElement();
            if (!serviceName.getNamespaceURI().equals(definitions.getAttribute("targetNamespace"))) {
                throw new WebServiceException("WSDL " + wsdlDocumentLocation + " has no namespace " + serviceName.getNamespaceURI());
            }
            String address = null;
            NodeList services = definitions.getElementsByTagNameNS(WSDL_NS, "service");
            for (int i = 0; i < services.getLength() && address == null; i++) {
                Element service = (Element) services.item(i);
                if (serviceName.getLocalPart().equals(service.getAttribute("name"))) {
                    NodeList addresses = service.getElementsByTagNameNS(SOAP_NS, "address");
                    address = addresses.getLength() > 0 ? ((Element) addresses.item(0)).getAttribute("location") : "";
                }
            }
            if (address == null) {
                throw new WebServiceException("WSDL " + wsdlDocumentLocation + " has no service " + serviceName);
            }
            this.defaultAddress = address;
        } catch (WebServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new WebServiceException("Cannot read WSDL " + wsdlDocumentLocation, e);
        }
    }

    public void setHandlerResolver(HandlerResolver handlerResolver) {
        this.handlerResolver = handlerResolver;
    }

    @SuppressWarnings("rawtypes")
    public ClientServicePortTypes getOpenApiPort() {
        List<Handler> handlers = handlerResolver == null
                ? new ArrayList<>() : new ArrayList<>(handlerResolver.getHandlerChain(null));
        return KonicaPrinters.newPort(defaultAddress, handlers);
    }
}
