/*
 * Client for the device's service-state management endpoint over HTTPS at
 * /ssm/Management/ServiceState, always called with credentials. The generated service is built
 * once per class from the bundled WSDL and shared by all instances; each constructor call asks it
 * for a port.
 */
package com.brarorex.device.web.fujifilm.soap.service;

import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.HTTPS_PORT;

import com.fujifilm.fb._2021._04.ssm.management.state.wsdl.ServiceStateManagement;
import com.fujifilm.fb._2021._04.ssm.management.state.wsdl.ServiceStatePortType;

import javax.xml.namespace.QName;

public class FujiFilmSoapServiceStateManagement extends FujiFilmSoapService<ServiceStatePortType> {
    private static final ServiceStateManagement service = new ServiceStateManagement(ServiceStatePortType.class.getResource("/com/fujifilm/fb/WSDL/ServiceState.wsdl"), new QName("http://www.fujifilm.com/fb/2021/04/ssm/management/state/wsdl", "ServiceStateManagement"));

    static {
        // Set in the static initializer, before any port exists, so every port created by the
        // constructor gets the SOAPAction and logging handlers.
        service.setHandlerResolver(HANDLER_RESOLVER);
    }

    public FujiFilmSoapServiceStateManagement(String hostname, String username, String password) {
        super(service.getServiceStateManagementPort(), FujiFilmSoapService.getPortUri("https", hostname, HTTPS_PORT, "/ssm/Management/ServiceState"), username, password);
    }

}
