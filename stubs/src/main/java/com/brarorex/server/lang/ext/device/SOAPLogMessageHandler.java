/*
 * Stands in for the host application server: a SOAP handler that logs the messages a client
 * sends and receives (at debug level), optionally passed through a stylesheet first (e.g. one
 * that masks passwords), and hands each message to an observer when one is set.
 */
package com.brarorex.server.lang.ext.device;

import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.xml.namespace.QName;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SOAPLogMessageHandler implements SOAPHandler<SOAPMessageContext> {

    /** Told of each message: its direction, the endpoint and the message text. */
    @FunctionalInterface
    public interface MessageObserver {
        void onMessage(boolean isOutbound, String endpointURI, String messageXml);
    }

    private final Logger logger;
    private final boolean payload;
    @Nullable
    private final MessageObserver observer;
    @Nullable
    private final Templates stylesheet;

    private SOAPLogMessageHandler(Builder builder) {
        this.logger = LoggerFactory.getLogger(builder.loggerClass);
        this.payload = builder.payload;
        this.observer = builder.observer;
        this.stylesheet = builder.stylesheet;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Logs the messages as they are. */
    public static SOAPLogMessageHandler payloadLogger() {
        return builder().withPayload(true).build();
    }

    /** Logs the messages passed through the stylesheet. */
    public static SOAPLogMessageHandler payloadLogger(InputStream stylesheet) {
        return builder().withPayload(true).withStylesheet(stylesheet).build();
    }

    /** Has every port of the service log its messages under the given class's logger. */
    public static <S extends Service> S attachPayloadLogger(S service, Class<?> loggerClass) {
        service.setHandlerResolver(portInfo -> List.of(builder().withPayload(true).withLogger(loggerClass).build()));
        return service;
    }

    /** Has every port of the service log its messages passed through the stylesheet. */
    public static <S extends Service> S attachStyledPayloadLogger(S service, Supplier<InputStream> stylesheet) {
        service.setHandlerResolver(portInfo -> List.of(builder().withPayload(true).withStylesheet(stylesheet.get()).build()));
        return service;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        boolean logging = payload && logger.isDebugEnabled();
        if (!logging && observer == null) {
            return true;
        }
        boolean outbound = Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY));
        Object endpoint = context.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
        try {
            String xml = toText(context.getMessage());
            if (logging) {
                logger.debug("SOAP {} {}: {}", outbound ? "request to" : "response from", endpoint, xml);
            }
            if (observer != null) {
                observer.onMessage(outbound, endpoint == null ? "" : endpoint.toString(), xml);
            }
        } catch (Exception e) {
            logger.warn("Cannot log SOAP message: {}", e.getMessage());
        }
        return true;
    }

    private String toText(SOAPMessage message) throws Exception {
        if (stylesheet != null) {
            StringWriter out = new StringWriter();
            stylesheet.newTransformer().transform(new DOMSource(message.getSOAPPart()), new StreamResult(out));
            return out.toString();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        return handleMessage(context);
    }

    @Override
    public void close(MessageContext context) {
    }

    @Override
    public Set<QName> getHeaders() {
        return Collections.emptySet();
    }

    public static final class Builder {
        private boolean payload;
        @Nullable
        private MessageObserver observer;
        @Nullable
        private Templates stylesheet;
        private Class<?> loggerClass = SOAPLogMessageHandler.class;

        /** Whether the handler logs the messages itself. */
        public Builder withPayload(boolean payload) {
            this.payload = payload;
            return this;
        }

        public Builder withMessageObserver(MessageObserver observer) {
            this.observer = observer;
            return this;
        }

        Builder withLogger(Class<?> loggerClass) {
            this.loggerClass = loggerClass;
            return this;
        }

        Builder withStylesheet(@Nullable InputStream xsl) {
            if (xsl == null) {
                throw new IllegalArgumentException("Stylesheet not found");
            }
            try (InputStream in = xsl) {
                byte[] bytes = in.readAllBytes();
                this.stylesheet = TransformerFactory.newInstance().newTemplates(new StreamSource(new ByteArrayInputStream(bytes)));
            } catch (IOException | javax.xml.transform.TransformerConfigurationException e) {
                throw new IllegalArgumentException("Cannot read stylesheet: " + e.getMessage(), e);
            }
            return this;
        }

        public SOAPLogMessageHandler build() {
            return new SOAPLogMessageHandler(this);
        }
    }
}
