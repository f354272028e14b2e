/*
 * Connects to a device's CSV management SOAP endpoint through the shared base client. One
 * class-wide service object is built from a bundled WSDL, and each instance takes a port from it
 * with WS-Addressing off, aimed at HTTPS port 443 with the caller's credentials.
 */
package com.brarorex.device.web.fujixerox.soap.service;

import jakarta.xml.ws.WebServiceFeature;
import jakarta.xml.ws.soap.AddressingFeature;

import javax.xml.namespace.QName;

import jp.co.fujixerox._2007._07.ssm.management.csv.wsdl.CsvManagement;
import jp.co.fujixerox._2007._07.ssm.management.csv.wsdl.CsvPortType;

public class FujiXeroxSoapCsvService extends FujiXeroxSoapService<CsvPortType> {

    private static final CsvManagement service;
    static {
        service = new CsvManagement(
                CsvManagement.class.getResource("/jp/co/fujixerox/WSDL/Csv.wsdl"),
                new QName("http://www.fujixerox.co.jp/2007/07/ssm/management/csv/wsdl", "CsvManagement")
        );
        // Set before any port is requested, because JAX-WS applies a service's handler resolver
        // only to proxies it creates afterwards.
        service.setHandlerResolver(HANDLER_RESOLVER);
    }

    public FujiXeroxSoapCsvService(String hostname, String username, String password) {
        super(
                service.getCsvManagementPort( new WebServiceFeature[] { new AddressingFeature(false) }),
                getPortUri("https", hostname, 443, "/ssm/Management/Csv"),
                username,
                password
        );
    }
}
