// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._03.ssm.management.job.wsdl;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;
import java.net.URL;
import javax.xml.namespace.QName;

@WebServiceClient(name = "JobManagement", targetNamespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/job/wsdl", wsdlLocation = "/com/fujifilm/fb/WSDL/Job.wsdl")
public class JobManagement extends Service {
  public JobManagement(URL wsdlLocation, QName serviceName) {
    super(wsdlLocation, serviceName);
  }

  @WebEndpoint(name = "JobManagementPort")
  public JobPortType getJobManagementPort(WebServiceFeature... features) {
    return super.getPort(new QName("http://www.fujifilm.com/fb/2021/03/ssm/management/job/wsdl", "JobManagementPort"), JobPortType.class, features);
  }
}
