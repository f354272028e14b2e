/*
 * Adds one header element with simple text children to the SOAP header of each outbound message,
 * creating the header if the envelope has none. Inbound messages pass unchanged. The element's
 * name, prefix and namespace and its child name/value pairs are fixed at construction and reused
 * for every message.
 */
package com.brarorex.device.web.fujifilm.soap;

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
 * Add SOAP header to outgoing messages.
 */
public final class AddSoapHeaderHandler implements SOAPHandler<SOAPMessageContext> {
  private static final Logger logger = LoggerFactory.getLogger(AddSoapHeaderHandler.class);

  /**
   * A LinkedHashMap keeps the caller's iteration order, so the child elements appear in that
   * order. The constructor copies the entries, so later changes to the caller's map are not seen.
   */
  private final Map<String, String> headerValues = new LinkedHashMap<>();
  private final String headerName;
  private final String headerNamespace;
  private final String headerPrefix;

  public AddSoapHeaderHandler(final String headerPrefix,
                              final String headerName,
                              final String headerNamespace,
                              final Map<String, String> headerValues) {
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
  public boolean handleMessage(final SOAPMessageContext context) {
    // Message going out
    if (Boolean.TRUE.equals(context.get("jakarta.xml.ws.handler.message.outbound")))
    {
      SOAPMessage msg = context.getMessage();

      try
      {
        SOAPHeader header;
        SOAPEnvelope  envelope = msg.getSOAPPart().getEnvelope();

        header = envelope.getHeader();
        // The header is created only when the envelope has none, so an existing header keeps its
        // current children.
        if (header == null) {
          header = envelope.addHeader();
        }

        // A new header block is added on each call, so handling the same message twice gives two
        // blocks.
        SOAPElement headerNode = header.addChildElement(headerName, headerPrefix, headerNamespace);

        for (Map.Entry<String,String> headerValue : headerValues.entrySet())
        {
          // Each map key becomes a child element name with no prefix or namespace of its own, and
          // its value becomes that element's text.
          SOAPElement element = headerNode.addChildElement(headerValue.getKey());
          element.addTextNode(headerValue.getValue());
        }

        // Makes the message apply the changes before it is sent.
        msg.saveChanges();
      }
      catch (SOAPException e)
      {
        // log exception
        logger.error("Blocking error occurred. {}", e.getMessage(), e);
        // Returning false stops handler processing, so the message goes no further through the
        // handler chain.
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean handleFault(final SOAPMessageContext soapMessageContext) {
    // Returning false stops handler processing of the fault.
    return false;
  }

  @Override
  public void close(final MessageContext messageContext) {

  }
}
