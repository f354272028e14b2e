// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

import jakarta.xml.ws.WebServiceException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * How the proxies of this stand-in SDK reach a printer: instead of sending SOAP to the address in the
 * discovery tree, a proxy calls the service a stand-in printer bound at that address in this process.
 */
public final class LocalEndpoints {

    private static final Map<String, BiFunction<String, String, Object>> SERVICES = new ConcurrentHashMap<>();

    private LocalEndpoints() {
    }

    /**
     * Binds a printer service at its address. For each call the opener gets the host name and the
     * administrator password the proxy was created with, and returns the object that answers.
     */
    public static void bind(final String uri, final BiFunction<String, String, Object> opener) {
        SERVICES.put(uri, opener);
    }

    public static void unbind(final String uri) {
        SERVICES.remove(uri);
    }

    /** A proxy that looks the service at the address up on every call, as a SOAP client would connect. */
    public static <T> T connect(final String uri, final Class<T> type, final String host, final String adminPassword) {
        final InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> type.getSimpleName() + "@" + uri;
                };
            }
            final BiFunction<String, String, Object> opener = SERVICES.get(uri);
            if (opener == null) {
                throw new WebServiceException(new ConnectException("Connection refused: " + uri));
            }
            try {
                return method.invoke(type.cast(opener.apply(host, adminPassword)), args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
