/*
 * Edits each SOAP message in the handler chain by stripping selected namespace declarations.
 * Header elements lose a prefix bound to the service namespace, and top-level body elements lose a
 * prefix bound to the header namespace. handleMessage returns true on every path it completes,
 * faults pass on untouched, and SOAP errors while editing are logged rather than raised.
 */
package com.brarorex.device.web.konica;

import jakarta.xml.soap.Node;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPHeaderElement;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nullable;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DotNetQuirksSOAPHandler implements SOAPHandler<SOAPMessageContext> {

  private static final Logger logger =
      LoggerFactory.getLogger(DotNetQuirksSOAPHandler.class);

  @Override
  public void close(final MessageContext context) {
  }

  @Override
  public boolean handleFault(final SOAPMessageContext context) {
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean handleMessage(final SOAPMessageContext messageContext) {

    try {
      // Remove the service namespace declaration from the header elements.
      final Iterator<SOAPHeaderElement> headers =
          messageContext
              .getMessage()
              .getSOAPHeader()
              .examineAllHeaderElements();

      while (headers.hasNext()) {
        final SOAPHeaderElement element = headers.next();
        String illegalPrefix = null;
        // Only the first prefix bound to the namespace URI is removed, because the loop breaks on
        // the first match; a second prefix for the same URI stays declared.
        final Iterator<String> prefixes = element.getNamespacePrefixes();

        while (prefixes.hasNext()) {
          final String prefix = prefixes.next();
          if (element.getNamespaceURI(prefix).equals(
              "http://www.konicaminolta.com/service/ExtOpenAPI")) {
            illegalPrefix = prefix;
            break;
          }
        }
        if (illegalPrefix != null) {
          element.removeNamespaceDeclaration(illegalPrefix);
        }
      }
      final Iterator<Node> bodyNodes =
          messageContext
              .getMessage()
              .getSOAPBody()
              .getChildElements();

      while (bodyNodes.hasNext()) {
        // Only direct children of the body are examined, not deeper descendants.
        final SOAPElement bodyNode = (SOAPElement) bodyNodes.next();
        String illegalPrefix = null;
        final Iterator<String> prefixes = bodyNode.getNamespacePrefixes();

        while (prefixes.hasNext()) {
          final String prefix = prefixes.next();
          // Body elements are checked against the header namespace, the reverse of the header loop
          // above.
          if (bodyNode.getNamespaceURI(prefix).equals(
              "http://www.konicaminolta.com/Header/ExtOpenAPI")) {
            illegalPrefix = prefix;
            break;
          }
        }
        if (illegalPrefix != null) {
          bodyNode.removeNamespaceDeclaration(illegalPrefix);
        }
      }
    } catch (final SOAPException ex) {
      // A failure part-way leaves any removals already made in place, and the message still
      // continues down the chain.
      logger.error(ex.toString(), ex);
    }
    return true;
  }

  /**
   * Returning null declares no header names for this handler to claim as understood.
   */
  @Override
  @Nullable
  public Set<QName> getHeaders() {
    return null;
  }
}
