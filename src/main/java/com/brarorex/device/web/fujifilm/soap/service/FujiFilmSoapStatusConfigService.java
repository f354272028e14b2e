/*
 * Client for the device's status-configuration endpoint over HTTPS, built on one class-wide
 * generated service loaded from the bundled WSDL. The constructor chosen picks the path: without
 * credentials it calls the Anonymous path, with them the authenticated one.
 */
package com.brarorex.device.web.fujifilm.soap.service;

import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.HTTPS_PORT;

import com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl.StatusConfigManagement;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl.StatusConfigPortType;

import javax.xml.namespace.QName;
import jakarta.xml.ws.WebServiceFeature;
import jakarta.xml.ws.soap.AddressingFeature;

public class FujiFilmSoapStatusConfigService extends FujiFilmSoapService<StatusConfigPortType> {
    private static final StatusConfigManagement service = new StatusConfigManagement(StatusConfigManagement.class.getResource("/com/fujifilm/fb/WSDL/StatusConfig.wsdl"), new QName("http://www.fujifilm.com/fb/2021/04/ssm/management/statusConfig/wsdl", "StatusConfigManagement"));

    static {
        // Runs before any constructor asks the service for a port, so both kinds of port carry the
        // shared handlers.
        service.setHandlerResolver(HANDLER_RESOLVER);
    }

    public FujiFilmSoapStatusConfigService(String hostname) {
        // WS-Addressing is turned off for the port through AddressingFeature(false); both
        // constructors create their port this same way.
        super(service.getStatusConfigManagementPort(new WebServiceFeature[]{new AddressingFeature(false)}), FujiFilmSoapService.getPortUri("https", hostname, HTTPS_PORT, "/ssm/Management/Anonymous/StatusConfig"));
    }

    public FujiFilmSoapStatusConfigService(String hostname, String username, String password) {
        super(service.getStatusConfigManagementPort(new WebServiceFeature[]{new AddressingFeature(false)}), FujiFilmSoapService.getPortUri("https", hostname, HTTPS_PORT, "/ssm/Management/StatusConfig"), username, password);
    }

}
