/*
 * Gives the JAXB runtime marshaller fixed XML namespace prefixes, so marshalled job-template XML
 * uses stable prefixes such as jt, xsi and ls instead of generated ones. It takes effect once an
 * instance is set on a marshaller as the property named by MARSHALLER_PROPERTY.
 */
package com.brarorex.device.web.fujixerox.scan;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.glassfish.jaxb.runtime.marshaller.NamespacePrefixMapper;

final class DefaultNamespacePrefixMapper extends NamespacePrefixMapper
{
    /**
     * Property key under which the runtime marshaller accepts a NamespacePrefixMapper instance.
     */
    public static final String MARSHALLER_PROPERTY = "org.glassfish.jaxb.namespacePrefixMapper";

    public static final String JOB_TEMPLATE_PREFIX = "jt";
    public static final String JOB_TEMPLATE_NS = "http://www.fujixerox.co.jp/2003/12/ssm/jobTemplate";

    public static final String XSI_PREFIX = "xsi";
    public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

    public static final String LINKAGE_SERVICE_PREFIX = "ls";
    public static final String LINKAGE_SERVICE_NS = "http://www.fujixerox.co.jp/2007/12/aip/library/linkageService";

    /**
     * Keys are namespace URIs and values are prefixes; ImmutableMap rejects duplicate keys when
     * built, so each URI has exactly one prefix.
     */
    private static final Map<String, String> NAMESPACES =
            ImmutableMap.<String, String>builder()
                    .put(JOB_TEMPLATE_NS, JOB_TEMPLATE_PREFIX)
                    .put(XSI_NS, XSI_PREFIX)
                    .put("http://www.w3.org/2001/04/xmlenc#", "enc")
                    .put("http://www.w3.org/2000/09/xmldsig#", "ds")
                    .put(LINKAGE_SERVICE_NS, LINKAGE_SERVICE_PREFIX)
                    .put("http://www.fujixerox.co.jp/2003/12/ssm/management/jobTemplate", "jtm")
                    .put("http://www.fujixerox.co.jp/2005/12/ssm/management/jobTemplate", "jtm2")
                    .build();

    @Override
    public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
        // requirePrefix is not consulted: a listed URI such as XSI_NS always yields "xsi", and any
        // unlisted URI keeps the prefix the runtime suggested.
        return NAMESPACES.getOrDefault(namespaceUri, suggestion);
    }
}
