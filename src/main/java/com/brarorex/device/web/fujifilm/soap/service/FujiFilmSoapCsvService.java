/*
 * Creates a client for the device's CSV management SOAP service over HTTPS. One shared
 * CsvManagement, built from the bundled WSDL and given HANDLER_RESOLVER at class load, supplies a
 * new port for each instance, which the base constructor binds to the Csv management path on the
 * given host with the credentials.
 */
package com.brarorex.device.web.fujifilm.soap.service;

import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.HTTPS_PORT;

import com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.CsvManagement;
import com.fujifilm.fb._2021._01.ssm.management.csv.wsdl.CsvPortType;

import jakarta.xml.ws.soap.AddressingFeature;

import javax.xml.namespace.QName;

public class FujiFilmSoapCsvService extends FujiFilmSoapService<CsvPortType> {
    private static final CsvManagement service = new CsvManagement(CsvManagement.class.getResource("/com/fujifilm/fb/WSDL/Csv.wsdl"), new QName("http://www.fujifilm.com/fb/2021/01/ssm/management/csv/wsdl", "CsvManagement"));

    static {
        service.setHandlerResolver(HANDLER_RESOLVER);
    }

    public FujiFilmSoapCsvService(final String hostname, final String username, final String password) {
        // The port is requested with WS-Addressing disabled, unlike the other service ports here.
        super(service.getCsvManagementPort(new AddressingFeature(false)), getPortUri("https", hostname, HTTPS_PORT, "/ssm/Management/Csv"), username, password);
    }
}
