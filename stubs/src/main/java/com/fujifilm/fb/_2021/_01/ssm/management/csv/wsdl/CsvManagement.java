// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._01.ssm.management.csv.wsdl;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;
import java.net.URL;
import javax.xml.namespace.QName;

@WebServiceClient(name = "CsvManagement", targetNamespace = "http://www.fujifilm.com/fb/2021/01/ssm/management/csv/wsdl", wsdlLocation = "/com/fujifilm/fb/WSDL/Csv.wsdl")
public class CsvManagement extends Service {
  public CsvManagement(URL wsdlLocation, QName serviceName) {
    super(wsdlLocation, serviceName);
  }

  @WebEndpoint(name = "CsvManagementPort")
  public CsvPortType getCsvManagementPort(WebServiceFeature... features) {
    return super.getPort(new QName("http://www.fujifilm.com/fb/2021/01/ssm/management/csv/wsdl", "CsvManagementPort"), CsvPortType.class, features);
  }
}
