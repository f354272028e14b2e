/*
 * Creates a client for the device's exclusive control SOAP service over HTTPS. A single
 * ExclusiveControl, built from the bundled Exclusion WSDL and given HANDLER_RESOLVER when the
 * class loads, supplies a port per instance, which the base constructor binds to the Exclusion
 * management path on the given host with the credentials.
 */
package com.brarorex.device.web.fujifilm.soap.service;

import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.HTTPS_PORT;

import com.fujifilm.fb._2021._04.ssm.management.exclusion.wsdl.ExclusionPortType;
import com.fujifilm.fb._2021._04.ssm.management.exclusion.wsdl.ExclusiveControl;

import javax.xml.namespace.QName;

public class FujiFilmSoapExclusiveControlService extends FujiFilmSoapService<ExclusionPortType> {

    private static final ExclusiveControl service = new ExclusiveControl(ExclusionPortType.class.getResource("/com/fujifilm/fb/WSDL/Exclusion.wsdl"), new QName("http://www.fujifilm.com/fb/2021/04/ssm/management/exclusion/wsdl", "ExclusiveControl"));

    static {
        service.setHandlerResolver(HANDLER_RESOLVER);
    }

    public FujiFilmSoapExclusiveControlService(final String hostname, final String username, final String password) {
        super(service.getExclusiveControPort(), getPortUri("https", hostname, HTTPS_PORT, "/ssm/Management/Exclusion"), username, password);
    }
}
