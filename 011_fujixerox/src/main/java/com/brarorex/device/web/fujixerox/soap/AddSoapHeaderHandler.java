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

/**
 * Adds a header element to every <em>outbound</em> SOAP message, creating the
 * SOAP header if the message has none. The header element holds one child
 * element per configured key/value pair.
 *
 * For example, with prefix "nsPrefix", name "root", namespace "some ns" and
 * the single item ("b", "itemOne"), the SOAP header receives:
 *
 * <pre>
 * &lt;nsPrefix:root xmlns:nsPrefix="some ns"&gt;
 * &lt;b&gt;itemOne&lt;/b&gt;
 * &lt;/nsPrefix:root&gt;
 * </pre>
 */
public final class AddSoapHeaderHandler implements SOAPHandler<SOAPMessageContext> {
    /**
     * Adds one header element per outbound pass.
     */
    private final static Logger logger = LoggerFactory.getLogger(AddSoapHeaderHandler.class);

    /**
     * A LinkedHashMap keeps the caller's iteration order, which sets the order of the child
     * elements. The entries are copied, so later changes to the caller's map are not seen.
     */
    private final Map<String, String> headerValues = new LinkedHashMap<>();
    private final String headerName;
    private final String headerNamespace;
    private final String headerPrefix;

    /**
     * @param headerPrefix    prefix of header
     * @param headerName      name of header
     * @param headerNamespace namespace of header
     * @param headerValues    key/value pairs of header elements such that {@code <key>
     *                        value < / key>}. The order of these items is respected
     *                        by the addition of them to the composite header against
     *                        the {@code headerName} specified in the same ctor.
     */
    public AddSoapHeaderHandler(String headerPrefix, String headerName, String headerNamespace, final Map<String, String> headerValues) {
        this.headerName = headerName;
        this.headerNamespace = headerNamespace;
        this.headerPrefix = headerPrefix;
        this.headerValues.putAll(headerValues);
    }

    @Override
    public Set<QName> getHeaders() {
        return null;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        if (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {

            try {
                SOAPMessage msg = context.getMessage();

                SOAPEnvelope envelope = msg.getSOAPPart().getEnvelope();

                SOAPHeader header = envelope.getHeader();
                // getHeader returns null when the envelope has no Header element.
                if (header == null) {
                    header = envelope.addHeader();
                }

                // A new element is appended on each outbound pass, and any existing element with
                // the same name stays. An empty map yields this element with no children.
                SOAPElement headerNode = header.addChildElement(headerName, headerPrefix, headerNamespace);

                for (Map.Entry<String, String> headerValue : headerValues.entrySet()) {
                    // Children use the key as their name as given, with no prefix of their own.
                    SOAPElement element = headerNode.addChildElement(headerValue.getKey());
                    element.addTextNode(headerValue.getValue());
                }

                // Commits the edited envelope so the changes are sent.
                msg.saveChanges();
            } catch (SOAPException e) {
                logger.error("Blocking error occurred. {}", e.getMessage(), e);
                // Returning false halts the handler chain, so the blocking error is logged first.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext soapMessageContext) {
        // Returning false stops later handlers from processing the fault.
        return false;
    }

    @Override
    public void close(MessageContext context) {
    }
}
