/*
 * Connects to a device's service state SOAP endpoint through the shared base client. Each instance
 * takes a port from one class-wide service object built from a bundled WSDL, and points it at
 * HTTPS port 443 with the given credentials.
 */
package com.brarorex.device.web.fujixerox.soap.service;

import javax.xml.namespace.QName;

import jp.co.fujixerox._2003._12.ssm.management.state.wsdl.ServiceStateManagement;
import jp.co.fujixerox._2003._12.ssm.management.state.wsdl.ServiceStatePortType;

public class FujiXeroxSoapServiceStateManagement extends FujiXeroxSoapService<ServiceStatePortType> {

    private static final ServiceStateManagement service;
    static {
        service = new ServiceStateManagement(
                ServiceStatePortType.class.getResource("/jp/co/fujixerox/WSDL/ServiceState.wsdl"),
                new QName("http://www.fujixerox.co.jp/2003/12/ssm/management/state/wsdl", "ServiceStateManagement")
        );
        service.setHandlerResolver(HANDLER_RESOLVER);
    }

    /**
     * No WebServiceFeature is passed, so this port keeps the runtime's default WS-Addressing
     * behaviour, unlike the CSV and status-config ports.
     */
    public FujiXeroxSoapServiceStateManagement(String hostname, String username, String password) {
        super(
                service.getServiceStateManagementPort(),
                getPortUri("https", hostname, 443, "/ssm/Management/ServiceState"),
                username,
                password
        );
    }

}
