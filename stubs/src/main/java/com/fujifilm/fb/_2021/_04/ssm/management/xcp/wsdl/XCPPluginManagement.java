// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;
import java.net.URL;
import javax.xml.namespace.QName;

@WebServiceClient(name = "XCPPluginManagement", targetNamespace = "http://www.fujifilm.com/fb/2021/04/ssm/management/xcp/wsdl", wsdlLocation = "/com/fujifilm/fb/WSDL/XCPPlugin.wsdl")
public class XCPPluginManagement extends Service {
  public XCPPluginManagement(URL wsdlLocation, QName serviceName) {
    super(wsdlLocation, serviceName);
  }

  @WebEndpoint(name = "XCPPluginManagementPort")
  public XCPPluginPortType getXCPPluginManagementPort(WebServiceFeature... features) {
    return super.getPort(new QName("http://www.fujifilm.com/fb/2021/04/ssm/management/xcp/wsdl", "XCPPluginManagementPort"), XCPPluginPortType.class, features);
  }
}
