/*
 * Connects to a device's exclusion SOAP endpoint through the shared base client. A single service
 * object, built once from a bundled WSDL, serves every instance, and each instance takes a port
 * aimed at HTTPS port 443 with the caller's credentials.
 */
package com.brarorex.device.web.fujixerox.soap.service;

import javax.xml.namespace.QName;

import jp.co.fujixerox._2007._07.ssm.management.exclusion.wsdl.ExclusionPortType;
import jp.co.fujixerox._2007._07.ssm.management.exclusion.wsdl.ExclusiveControl;

public class FujiXeroxSoapExclusiveControlService extends FujiXeroxSoapService<ExclusionPortType> {


    private static final ExclusiveControl service;
    static {
        // The leading slash makes getResource search from the classpath root, so the port type
        // class finds the same WSDL any other class would.
        service = new ExclusiveControl(
                ExclusionPortType.class.getResource("/jp/co/fujixerox/WSDL/Exclusion.wsdl"),
                new QName("http://www.fujixerox.co.jp/2007/07/ssm/management/exclusion/wsdl", "ExclusiveControl")
        );
        service.setHandlerResolver(HANDLER_RESOLVER);
    }

    public FujiXeroxSoapExclusiveControlService(String hostname, String username, String password) {
        super(
                service.getExclusiveControPort(),
                getPortUri("https", hostname, 443, "/ssm/Management/Exclusion"),
                username,
                password
        );
    }





}
