/* Stands in for the host application server: names of the filters and servlets the host registers for web modules. */
package com.brarorex.server.lang;

public final class WebAppDefinitions {

    private WebAppDefinitions() {
    }

    public enum ServerFilters {
        DEVICE_IP_FILTER("deviceIpFilter"),
        FIX_SOAP_ENCODING_FILTER("fixSoapEncodingFilter");

        private final String filterName;

        ServerFilters(String filterName) {
            this.filterName = filterName;
        }

        public String getFilterName() {
            return filterName;
        }
    }

    public enum ServerServlets {
        SOAP_SPRING_SERVLET("soapSpringServlet");

        private final String servletName;

        ServerServlets(String servletName) {
            this.servletName = servletName;
        }

        public String getServletName() {
            return servletName;
        }
    }
}
