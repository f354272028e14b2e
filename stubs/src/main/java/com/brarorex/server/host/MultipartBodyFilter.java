/*
 * Stands in for the host application server: how its servlet container treats a multipart body.
 * Reading a request parameter leaves the body alone (parameters come from the query string only);
 * a servlet that asks for the parts gets them parsed, one that reads the stream gets it whole.
 */
package com.brarorex.server.host;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Mapped to every request (the context parses parts on request, see HostServer). */
final class MultipartBodyFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String type = request.getContentType();
        if (request instanceof HttpServletRequest http && type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            chain.doFilter(new QueryParameters(http), response);
        } else {
            chain.doFilter(request, response);
        }
    }

    /** The request with the parameters of its query string. */
    private static final class QueryParameters extends HttpServletRequestWrapper {
        private final Map<String, String[]> parameters = new LinkedHashMap<>();

        /**
         * A multipart request reports only the parameters of its query string here, unlike a plain
         * Tomcat request with casual multipart parsing, whose getParameter would parse the body
         * and include its form fields. For example, "?a=1&a=2&b" gives a = ["1", "2"] in that
         * order and b = [""].
         */
        QueryParameters(HttpServletRequest request) {
            super(request);
            if (request.getQueryString() != null) {
                for (String pair : request.getQueryString().split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    String name = URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8);
                    String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
                    String[] values = parameters.getOrDefault(name, new String[0]);
                    String[] more = java.util.Arrays.copyOf(values, values.length + 1);
                    more[values.length] = value;
                    parameters.put(name, more);
                }
            }
        }

        @Override
        public String getParameter(String name) {
            String[] values = parameters.get(name);
            return values == null ? null : values[0];
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            return Collections.unmodifiableMap(parameters);
        }

        @Override
        public Enumeration<String> getParameterNames() {
            return Collections.enumeration(parameters.keySet());
        }

        @Override
        public String[] getParameterValues(String name) {
            return parameters.get(name);
        }
    }
}
