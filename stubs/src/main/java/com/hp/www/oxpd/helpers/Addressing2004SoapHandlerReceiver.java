// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;
import java.util.Iterator;
import java.util.Set;
import javax.xml.namespace.QName;

/**
 * Receiver side of WS-Addressing (2004/08) for the agents a printer calls.
 */
public class Addressing2004SoapHandlerReceiver implements SOAPHandler<SOAPMessageContext> {

    public static final String NAMESPACE = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    private static final String MESSAGE_ID = Addressing2004SoapHandlerReceiver.class.getName() + ".MessageID";
    private static final Set<QName> HEADERS = Set.of(
            new QName(NAMESPACE, "To"), new QName(NAMESPACE, "Action"), new QName(NAMESPACE, "MessageID"),
            new QName(NAMESPACE, "ReplyTo"), new QName(NAMESPACE, "From"), new QName(NAMESPACE, "FaultTo"),
            new QName(NAMESPACE, "RelatesTo"));

    /** The 2004/08 addressing headers a printer marks mustUnderstand are understood here. */
    @Override
    public Set<QName> getHeaders() {
        return HEADERS;
    }

    /** Keeps the request's MessageID and answers with a RelatesTo header naming it. */
    @Override
    public boolean handleMessage(final SOAPMessageContext context) {
        try {
            final SOAPHeader header = context.getMessage().getSOAPHeader();
            if (!Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {
                if (header != null) {
                    final Iterator<?> ids = header.getChildElements(new QName(NAMESPACE, "MessageID"));
                    if (ids.hasNext()) {
                        context.put(MESSAGE_ID, ((SOAPElement) ids.next()).getValue());
                        context.setScope(MESSAGE_ID, MessageContext.Scope.APPLICATION);
                    }
                }
            } else if (context.get(MESSAGE_ID) != null) {
                final SOAPHeader out = header != null ? header : context.getMessage().getSOAPPart().getEnvelope().addHeader();
                out.addHeaderElement(new QName(NAMESPACE, "RelatesTo", "wsa")).setValue((String) context.get(MESSAGE_ID));
            }
        } catch (SOAPException e) {
            throw new IllegalStateException("Cannot read the addressing headers", e);
        }
        return true;
    }

    @Override
    public boolean handleFault(final SOAPMessageContext context) {
        return true;
    }

    @Override
    public void close(final MessageContext context) {
    }
}
