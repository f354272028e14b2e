/*
 * Stands in for an HP printer (OXPd): how the stand-in printer calls the agents and callbacks the
 * program registered on it (SOAP 1.2 over HTTP, through a CXF client, or plain XML for a
 * professional-line printer), one call at a time.
 */
package com.brarorex.server.standin.hp;

import jakarta.xml.ws.soap.SOAPBinding;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class HpStandinCallbacks {

    private static final Logger logger = LoggerFactory.getLogger(HpStandinCallbacks.class);

    private final ExecutorService executor;

    HpStandinCallbacks(final int port) {
        this.executor = Executors.newSingleThreadExecutor(r -> {
            final Thread thread = new Thread(r, "hp-standin-printer-" + port);
            thread.setDaemon(true);
            thread.setContextClassLoader(HpStandinCallbacks.class.getClassLoader());
            return thread;
        });
    }

    /** A SOAP 1.2 client of the service at the address. */
    static <T> T client(final Class<T> serviceInterface, final String uri) {
        final JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(serviceInterface);
        factory.setAddress(uri);
        factory.setBindingId(SOAPBinding.SOAP12HTTP_BINDING);
        return serviceInterface.cast(factory.create());
    }

    /** Posts the object as plain XML (text/xml); a status other than 2xx fails the call. */
    static void postXml(final String uri, final Object body) {
        final java.io.ByteArrayOutputStream xml = new java.io.ByteArrayOutputStream();
        jakarta.xml.bind.JAXB.marshal(body, xml);
        try {
            final java.net.HttpURLConnection connection = (java.net.HttpURLConnection) java.net.URI.create(uri).toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (java.io.OutputStream out = connection.getOutputStream()) {
                xml.writeTo(out);
            }
            final int status = connection.getResponseCode();
            connection.disconnect();
            if (status / 100 != 2) {
                throw new IllegalStateException("HTTP " + status + " from " + uri);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Runs the call after the current answer has gone back, as a printer does; failures are logged. */
    Future<?> later(final String what, final Runnable call) {
        return executor.submit(() -> {
            try {
                TimeUnit.MILLISECONDS.sleep(100);
                logger.info("Stand-in printer calls back: {}", what);
                call.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                logger.warn("Stand-in printer call back failed: {}", what, e);
            }
        });
    }

    void shutdown() {
        executor.shutdownNow();
    }
}
