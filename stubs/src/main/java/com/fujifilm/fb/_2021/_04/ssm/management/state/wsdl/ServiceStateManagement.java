// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.state.wsdl;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;
import java.net.URL;
import javax.xml.namespace.QName;

@WebServiceClient(name = "ServiceStateManagement", targetNamespace = "http://www.fujifilm.com/fb/2021/04/ssm/management/state/wsdl", wsdlLocation = "/com/fujifilm/fb/WSDL/ServiceState.wsdl")
public class ServiceStateManagement extends Service {
  public ServiceStateManagement(URL wsdlLocation, QName serviceName) {
    super(wsdlLocation, serviceName);
  }

  @WebEndpoint(name = "ServiceStateManagementPort")
  public ServiceStatePortType getServiceStateManagementPort(WebServiceFeature... features) {
    return super.getPort(new QName("http://www.fujifilm.com/fb/2021/04/ssm/management/state/wsdl", "ServiceStateManagementPort"), ServiceStatePortType.class, features);
  }
}
