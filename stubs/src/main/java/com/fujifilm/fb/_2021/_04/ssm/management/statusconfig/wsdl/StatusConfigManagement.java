// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;
import java.net.URL;
import javax.xml.namespace.QName;

@WebServiceClient(name = "StatusConfigManagement", targetNamespace = "http://www.fujifilm.com/fb/2021/04/ssm/management/statusConfig/wsdl", wsdlLocation = "/com/fujifilm/fb/WSDL/StatusConfig.wsdl")
public class StatusConfigManagement extends Service {
  public StatusConfigManagement(URL wsdlLocation, QName serviceName) {
    super(wsdlLocation, serviceName);
  }

  @WebEndpoint(name = "StatusConfigManagementPort")
  public StatusConfigPortType getStatusConfigManagementPort(WebServiceFeature... features) {
    return super.getPort(new QName("http://www.fujifilm.com/fb/2021/04/ssm/management/statusConfig/wsdl", "StatusConfigManagementPort"), StatusConfigPortType.class, features);
  }
}
