/*
 * Wraps a generated JAX-WS port in two reflection proxies and runs calls on it against one fixed
 * device endpoint. Construction stacks a logging proxy over one that copies each method's
 * @WebMethod action into the port's request context. callService then fills that same shared
 * request context with address, timeouts, credentials and a fresh header map, optionally appends
 * extra handlers for one call, and runs the caller's lambda. On the wire, SOAPActionMessageHandler
 * rewrites the SOAPAction HTTP header from the body's first element, and any failure surfaces as a
 * SetupException naming the action and endpoint.
 */
package com.brarorex.device.web.fujifilm.soap.service;

import biz.papercut.pcng.util.ApplicationException;

import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.brarorex.device.web.fujifilm.soap.SetupException;
import com.brarorex.server.lang.ext.device.SOAPLogMessageHandler;
import com.brarorex.server.lang.helper.WsClientSslConfig;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import jakarta.jws.WebMethod;
import jakarta.ws.rs.core.UriBuilder;
import javax.xml.namespace.QName;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.handler.Handler;
import jakarta.xml.ws.handler.HandlerResolver;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.PortInfo;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Handles SOAP invocation with username, password, and timeout configurations.
 *
 */
public abstract class FujiFilmSoapService<PortType> {
    private static final Logger logger = LoggerFactory.getLogger(FujiFilmSoapService.class);

    // Number of milliseconds to wait when connecting
    private static final int CONNECT_TIMEOUT = 30000;

    // Number of milliseconds to wait for a response
    private static final int READ_TIMEOUT = 30000;

    /**
     * Holds the outer logging proxy, not the raw port, so every call and every request-context
     * access goes through both proxy layers.
     */
    private final PortType portType;
    private final URI uri;
    private final String username;
    private final String password;

    /**
     * Each port gets its own new list: SOAPAction rewriting first, then payload logging.
     * Subclasses install this on their generated service in a static initializer, so it is in
     * place before any port is created.
     */
    public static final HandlerResolver HANDLER_RESOLVER = (PortInfo portInfo) ->
            ImmutableList.of(new SOAPActionMessageHandler(), SOAPLogMessageHandler.payloadLogger());

    public FujiFilmSoapService(PortType portType, URI uri) {
        this(portType, uri, null, null);
    }

    /**
     * Username and password may be null, as the two-argument constructor passes; they are still
     * written into the request context on every call.
     */
    public FujiFilmSoapService(PortType portType, URI uri, String username, String password) {
        this.portType = proxyPortType(portType);
        this.uri = uri;
        this.username = username;
        this.password = password;
    }

    public PortType getPortType() {
        return portType;
    }

    private PortType proxyPortType(PortType portType) {
        // Wrap the port type so that each call sets the SOAPAction from its @WebMethod annotation
        // and is logged together with how long it took.
        PortType proxied = portType;
        // Inner layer: sets the SOAPAction from @WebMethod, then forwards to the real port.
        proxied = proxyForPortType(proxied, new WebMethodAnnotationInvocationHandler<>(proxied));
        // Outer layer, so the logged time also covers the SOAPAction setup done by the inner
        // layer.
        proxied = proxyForPortType(proxied, new LoggingInvocationHandler<>(proxied));

        // The SSL settings go on the raw port object that both proxies forward to; a failure there
        // aborts construction with an ApplicationException.
        try {
            // Client SSL configuration: skip server certificate and hostname checks.
            WsClientSslConfig.configureNoTrustAndHostnameChecks((BindingProvider) portType);
            return proxied;
        } catch (GeneralSecurityException ex) {
            throw new ApplicationException(ex.getMessage(), ex);
        }
    }

    private static <PortType> PortType proxyForPortType(PortType portType, InvocationHandler handler) {
        // The proxy implements every interface of the port's concrete class, so it can be cast
        // both to PortType and to BindingProvider as callService does; that class's loader is used
        // so those interfaces resolve.
        return (PortType) Proxy.newProxyInstance(portType.getClass().getClassLoader(), portType.getClass().getInterfaces(), handler);
    }

    /**
     * SOAP Port URI is set as service endpoint address.
     *
     * @return SOAP Port URI
     */
    public static URI getPortUri(String scheme, String hostname, int port, String portPath) {
        return UriBuilder.fromPath(portPath).scheme(scheme).host(hostname).port(port).build();
    }

    /**
     * Sets request context properties, logs service name and invokes SOAP service. Only one instance of this method can
     * run at any given time to avoid overwriting the request state of a service before processing.
     */
    public synchronized <ReturnType> ReturnType callService(FujiFilmSoapServiceCall<ReturnType, PortType> serviceCall, Handler<?>... extraHandlers) throws SetupException {
        // The cast works because the proxy carries the port's interfaces; getRequestContext is a
        // jakarta.* method, so the logging layer forwards it without a log line.
        BindingProvider bindingProvider = (BindingProvider) portType;
        Map<String, Object> requestContext = bindingProvider.getRequestContext();
        // Read before the call, this is the action left by the previous call, or null on the first
        // one; it is used only in the debug line and as the error label.
        String soapAction = (String) requestContext.get(BindingProvider.SOAPACTION_URI_PROPERTY);

        try {
            // Every property is rewritten on each call because this request context is shared by
            // all calls on the port.
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, uri.toString());
            // Both timeouts are 30000 ms, i.e. 30 s; the JAX-WS RI key names and the JDK-internal
            // key names are both set so either runtime sees them.
            requestContext.put("com.sun.xml.ws.connect.timeout", CONNECT_TIMEOUT);
            requestContext.put("com.sun.xml.ws.request.timeout", READ_TIMEOUT);
            requestContext.put("com.sun.xml.internal.ws.connect.timeout", CONNECT_TIMEOUT);
            requestContext.put("com.sun.xml.internal.ws.request.timeout", READ_TIMEOUT);

            requestContext.put(BindingProvider.USERNAME_PROPERTY, username);
            requestContext.put(BindingProvider.PASSWORD_PROPERTY, password);

            // A new mutable map per call: SOAPActionMessageHandler writes its SOAPAction header
            // into it, so a fresh map keeps one call's header from carrying into the next.
            Map<String, List<String>> requestHeaders = new HashMap<>();
            requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, requestHeaders);

            logger.debug("Invoke SOAP service: {}, SOAPAction: {}", uri, soapAction);
            return callService(bindingProvider, serviceCall, extraHandlers);
        } catch (Exception ex) {
            // When no action was known before the call, it is read again, since the @WebMethod
            // proxy will have set it if the call got that far.
            soapAction = Optional.ofNullable(soapAction).orElse((String) requestContext.get(BindingProvider.SOAPACTION_URI_PROPERTY));
            logger.error("Error after invoking: '{}' on {}, error: {}", soapAction, uri, String.valueOf(Throwables.getRootCause(ex)));
            // Every exception, including a SetupException thrown by the lambda, is rewrapped into
            // a new SetupException carrying the action and endpoint.
            throw new SetupException("Failed to invoke SOAP operation: " + soapAction + " on: " + uri + ", error: " + ex, ex);
        }
    }

    private <ReturnType> ReturnType callService(BindingProvider bindingProvider, FujiFilmSoapServiceCall<ReturnType, PortType> serviceCall, Handler<?>... extraHandlers) throws SetupException {
        if (extraHandlers.length > 0) {
            // Snapshot of the current chain, taken before it is changed, so it can be put back.
            List<Handler> handlers = ImmutableList.copyOf(bindingProvider.getBinding().getHandlerChain());

            try {
                // Extra handlers run after the resolver's ones, e.g. [SOAPAction, payload log]
                // plus [h1] gives [SOAPAction, payload log, h1].
                bindingProvider.getBinding().setHandlerChain(Lists.newArrayList(Iterables.concat(handlers, Arrays.asList(extraHandlers))));
                return serviceCall.serviceCall(portType);
            } finally {
                // Restored even when the call throws, so extra handlers apply to this single call;
                // the synchronized caller keeps other calls from seeing the temporary chain.
                bindingProvider.getBinding().setHandlerChain(handlers);
            }
        } else {
            return serviceCall.serviceCall(portType);
        }
    }

    /**
     * Used to proxy port type service calls to log each call together with how long it took to return.
     */
    static class LoggingInvocationHandler<T> implements InvocationHandler {
        final T _decorated;

        LoggingInvocationHandler(T decorated) {
            _decorated = decorated;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass().getPackage().getName().startsWith("jakarta.")) {
                // Calls on the JAX-WS API interfaces (BindingProvider) are passed through without logging
                return method.invoke(_decorated, args);
            }
            StringBuilder sb = new StringBuilder();
            Stopwatch sw = Stopwatch.createStarted();
            try {
                // Produces a line such as "PortType#method([arg]) Took: 42 ms"; for a no-argument
                // method the args array is null and Arrays.toString renders it as "null".
                sb.append(method.getDeclaringClass().getSimpleName()).append('#').append(method.getName()).append('(').append(Arrays.toString(args)).append(')');
                return method.invoke(_decorated, args);
            } catch (InvocationTargetException ex) {
                // Unwraps the reflection wrapper so callers see the port's own exception; the
                // cause is also added to the log line.
                sb.append(" -> ").append(ex.getTargetException());
                throw ex.getTargetException();
            } finally {
                // Runs on success and on failure, so every logged call carries its duration.
                sb.append(" Took: ").append(sw.elapsed(TimeUnit.MILLISECONDS)).append(" ms");
                logger.debug(sb.toString());
            }
        }
    }

    /**
     * This class finds the @WebMethod annotation of the invoked method and uses its action to set the SOAPAction
     * request context properties before the call.
     *
     */
    static class WebMethodAnnotationInvocationHandler<T> implements InvocationHandler {
        final T _decorated;

        WebMethodAnnotationInvocationHandler(T decorated) {
            _decorated = decorated;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Stays null for methods without @WebMethod, such as the BindingProvider methods,
            // which then pass straight through unchanged.
            String action = null;
            for (Annotation annotation : method.getAnnotations()) {
                if (annotation instanceof WebMethod) {
                    action = ((WebMethod) annotation).action();
                    break;
                }
            }

            if (action != null) {
                logger.debug("Set SOAPAction URI property using @WebMethod annotation to {}", action);
                // The decorated object here is the raw port, which carries the request context
                // that callService also fills.
                Map<String, Object> requestContext = ((BindingProvider) _decorated).getRequestContext();
                requestContext.put(BindingProvider.SOAPACTION_URI_PROPERTY, action);
                // Writing the action alone does not make the runtime send it;
                // SOAPACTION_USE_PROPERTY switches that on.
                requestContext.put(BindingProvider.SOAPACTION_USE_PROPERTY, true);
            }

            try {
                return method.invoke(_decorated, args);
            } catch (InvocationTargetException ex) {
                throw ex.getTargetException();
            }
        }
    }

    // Sets the SOAPAction HTTP header of outbound messages to "<namespace>#<local name>" of the first body element.
    static class SOAPActionMessageHandler implements SOAPHandler<SOAPMessageContext> {
        @Override
        public boolean handleMessage(SOAPMessageContext context) {
            Boolean isOutbound = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
            if (isOutbound) {
                try {
                    // The body's first child is taken as the operation element; with an empty body
                    // nothing is changed.
                    Node payload = context.getMessage().getSOAPPart().getEnvelope().getBody().getFirstChild();
                    if (payload != null) {
                        // This is the map callService put into the request context for the current
                        // call.
                        Map<String, List<String>> headers = (Map<String, List<String>>) context.get(MessageContext.HTTP_REQUEST_HEADERS);
                        List<String> soapActionHeader = MoreObjects.firstNonNull(headers.get("SOAPAction"), Collections.emptyList());
                        String soapActionHeaderValue = soapActionHeader.isEmpty() ? null : soapActionHeader.get(0);
                        // For example an element GetState in namespace urn:a gives
                        // "urn:a#GetState".
                        String soapAction = String.format("%s#%s", payload.getNamespaceURI(), payload.getLocalName());
                        // Written only when it differs from the current first header value or when
                        // no value is set yet.
                        if (!StringUtils.equals(soapAction, soapActionHeaderValue)) {
                            logger.debug("Override SOAPAction {} to {}", soapActionHeaderValue, soapAction);
                            headers.put("SOAPAction", Collections.singletonList(soapAction));
                        }
                    }
                } catch (SOAPException e) {
                    // The error is only logged; the message still proceeds because true is
                    // returned below.
                    logger.error("Failed to handle SOAP message", e);
                }
            }
            // Returning true lets the chain continue; inbound messages are passed on untouched.
            return true;
        }

        @Override
        public boolean handleFault(SOAPMessageContext soapMessageContext) {
            return true;
        }

        @Override
        public void close(MessageContext messageContext) {

        }

        @Override
        public Set<QName> getHeaders() {
            // Returning null declares no SOAP header blocks that this handler processes.
            return null;
        }
    }

}
