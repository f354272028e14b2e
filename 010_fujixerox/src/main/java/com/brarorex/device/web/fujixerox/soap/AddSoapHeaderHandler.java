/*
 * Adds one fixed SOAP header block to every outgoing message and leaves incoming messages
 * untouched. The header element is built from the prefix, local name and namespace given to the
 * constructor. It gets one child element per map entry, each holding that entry's value as text.
 * Instances keep no per-message state, so one handler can process many messages.
 */
package com.brarorex.device.web.fujixerox.soap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-WS SOAP handler to add SOAP headers to outgoing messages.
 */
public final class AddSoapHeaderHandler implements SOAPHandler<SOAPMessageContext> {
    private static final Logger logger = LoggerFactory.getLogger(AddSoapHeaderHandler.class);
    private final Map<String, String> headerValues = new LinkedHashMap<>();
    private final String headerName;
    private final String headerNamespace;
    private final String headerPrefix;

    public AddSoapHeaderHandler(
            String headerPrefix, String headerName, String headerNamespace,
            Map<String, String> headerValues) {
        this.headerName = headerName;
        this.headerNamespace = headerNamespace;
        this.headerPrefix = headerPrefix;
        // Entries are copied into a LinkedHashMap, so the child elements keep the caller's map
        // iteration order and later changes to the caller's map are not seen.
        this.headerValues.putAll(headerValues);
    }

    @Override
    public Set<QName> getHeaders() {
        return null;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        Boolean outbound = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

        // A missing outbound property is treated as inbound, so the message is left unchanged.
        if (outbound != null && outbound.booleanValue()) {
            try {
                SOAPMessage msg = context.getMessage();
                SOAPEnvelope envelope = msg.getSOAPPart().getEnvelope();

                SOAPHeader header = envelope.getHeader();
                if (header == null) {
                    header = envelope.addHeader();
                }

                // An existing header is reused, so this block is appended after any headers
                // already present. For example, a map of {user=a} yields prefix:name containing a
                // child user with text a.
                SOAPElement headerNode = header.addChildElement(headerName, headerPrefix, headerNamespace);
                for (Map.Entry<String, String> headerValue : headerValues.entrySet()) {
                    SOAPElement element = headerNode.addChildElement(headerValue.getKey());
                    element.addTextNode(headerValue.getValue());
                }

                msg.saveChanges();
            } catch (SOAPException e) {
                logger.error("Blocking error occurred. " + e.getMessage(), e);
                // Returning false makes JAX-WS stop further handler processing of this message.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext soapMessageContext){
        return false;
    }

    @Override
    public void close(MessageContext context) {

    }
}
