/*
 * Connects to a device's status-config SOAP endpoint through the shared base client. It offers an
 * anonymous form and a credentialed form. Both take a port with WS-Addressing off from one
 * class-wide service object built from a bundled WSDL. They differ only in the management path and
 * in whether a username and password reach the base constructor.
 */
package com.brarorex.device.web.fujixerox.soap.service;

import jakarta.xml.ws.WebServiceFeature;
import jakarta.xml.ws.soap.AddressingFeature;

import javax.xml.namespace.QName;

import jp.co.fujixerox._2003._12.ssm.management.statusconfig.wsdl.StatusConfigManagement;
import jp.co.fujixerox._2003._12.ssm.management.statusconfig.wsdl.StatusConfigPortType;

public class FujiXeroxSoapStatusConfigService extends FujiXeroxSoapService<StatusConfigPortType> {

    private static final StatusConfigManagement service;
    static {
        service = new StatusConfigManagement(
                StatusConfigManagement.class.getResource("/jp/co/fujixerox/WSDL/StatusConfig.wsdl"),
                new QName("http://www.fujixerox.co.jp/2003/12/ssm/management/statusConfig/wsdl", "StatusConfigManagement")
        );
        service.setHandlerResolver(HANDLER_RESOLVER);
    }

    /**
     * Anonymous form: it targets the Anonymous StatusConfig path and calls the two-argument base
     * constructor, so no username or password is supplied.
     */
    public FujiXeroxSoapStatusConfigService(String hostname) {
        super(
                service.getStatusConfigManagementPort( new WebServiceFeature[] { new AddressingFeature(false) } ),
                getPortUri("https", hostname, 443, "/ssm/Management/Anonymous/StatusConfig")
        );
    }

    /**
     * Credentialed form: it uses the plain StatusConfig path and passes the username and password
     * through to the base class.
     */
    public FujiXeroxSoapStatusConfigService(String hostname, String username, String password) {
        super(
                service.getStatusConfigManagementPort( new WebServiceFeature[] { new AddressingFeature(false) } ),
                getPortUri("https", hostname, 443, "/ssm/Management/StatusConfig"),
                username,
                password
        );
    }

}
