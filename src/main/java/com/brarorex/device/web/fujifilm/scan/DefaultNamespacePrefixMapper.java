/*
 * JAXB namespace prefix mapper that gives fixed short prefixes to the namespaces used in FujiFilm
 * job template XML. Namespaces it does not know keep the prefix JAXB suggests. MARSHALLER_PROPERTY
 * is the marshaller property name an instance is set under.
 */
package com.brarorex.device.web.fujifilm.scan;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.glassfish.jaxb.runtime.marshaller.NamespacePrefixMapper;

final class DefaultNamespacePrefixMapper extends NamespacePrefixMapper {
    public static final String MARSHALLER_PROPERTY = "org.glassfish.jaxb.namespacePrefixMapper";

    public static final String JOB_TEMPLATE_PREFIX = "jt";
    public static final String JOB_TEMPLATE_NS = "http://www.fujifilm.com/fb/2021/04/ssm/jobTemplate";

    public static final String XSI_PREFIX = "xsi";
    public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

    public static final String LINKAGE_SERVICE_PREFIX = "ls";
    public static final String LINKAGE_SERVICE_NS = "http://www.fujifilm.com/fb/2021/04/aip/library/linkageService";

    /**
     * Keys are namespace URIs and values prefixes; Guava's builder rejects duplicate keys when the
     * class initialises.
     */
    private static final Map<String, String> NAMESPACES = ImmutableMap.<String, String>builder()
            .put(JOB_TEMPLATE_NS, JOB_TEMPLATE_PREFIX)
            .put(XSI_NS, XSI_PREFIX)
            .put("http://www.w3.org/2001/04/xmlenc#", "enc")
            .put("http://www.w3.org/2000/09/xmldsig#", "ds")
            .put(LINKAGE_SERVICE_NS, LINKAGE_SERVICE_PREFIX)
            .put("http://www.fujifilm.com/fb/2021/03/management/jobTemplate", "jtm")
            .build();

    @Override
    public String getPreferredPrefix(String uri, String suggestion, boolean required) {
        // A known URI gets its mapped prefix, so XSI_NS gives xsi; any other URI returns the
        // suggestion unchanged, whatever the required flag is.
        return NAMESPACES.getOrDefault(uri, suggestion);
    }
}
