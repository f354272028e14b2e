/*
 * Outbound JAX-WS handler that inserts one custom header element, with a fixed name, prefix and
 * namespace, into each outgoing SOAP message. Its children come from a name-to-text map copied at
 * construction, emitted in insertion order as child elements added by local name only. Inbound
 * messages are left as they are. A SOAP error is logged and stops the chain.
 */
package com.brarorex.device.web.fujixerox.soap;

import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AddSoapHeaderHandler implements SOAPHandler<SOAPMessageContext>
{
    private final static Logger logger = LoggerFactory.getLogger(AddSoapHeaderHandler.class);

    /**
     * LinkedHashMap keeps the order in which the source map yielded its entries, so the child
     * elements follow that order.
     */
    private final Map<String, String> headerValues = new LinkedHashMap<>();
    private final String headerName;
    private final String headerNamespace;
    private final String headerPrefix;

    public AddSoapHeaderHandler(final String headerPrefix,
                                final String headerName,
                                final String headerNamespace,
                                final Map<String, String> headerValues)
    {
        this.headerName = headerName;
        this.headerNamespace = headerNamespace;
        this.headerPrefix = headerPrefix;
        this.headerValues.putAll(headerValues);
    }

    @Override
    public Set<QName> getHeaders() {
        // No headers required.
        return null;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {

        final Boolean outboundProperty = (Boolean)context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

        if (Boolean.TRUE.equals(outboundProperty))
        {
            try {
                SOAPMessage msg = context.getMessage();
                SOAPEnvelope envelope = msg.getSOAPPart().getEnvelope();
                SOAPHeader header = envelope.getHeader();
                // Creates a header when the envelope has none, for example a message whose header
                // was detached.
                if (header == null) {
                    header = envelope.addHeader();
                }

                // Appended alongside any existing header children; a same-named element already
                // present is not replaced.
                final SOAPElement headerNode = header.addChildElement(headerName, headerPrefix, headerNamespace);

                for (Map.Entry<String, String> headerValue : headerValues.entrySet())
                {
                    // Each entry becomes a child element added by local name only; for example,
                    // the entry user→abc yields a user element with text abc under the header
                    // node.
                    final SOAPElement element = headerNode.addChildElement(headerValue.getKey());
                    element.addTextNode(headerValue.getValue());
                }

                // Writes the DOM edits back into the message before it is sent.
                msg.saveChanges();
            }
            catch (SOAPException e) {
                logger.error("Blocking error occurred. {}", e.getMessage(), e);
                // Returning false stops the outbound handler chain, so the message is not
                // processed further.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean handleFault(final SOAPMessageContext soapMessageContext) {
        return false;
    }

    @Override
    public void close(final MessageContext context) {

    }
}
