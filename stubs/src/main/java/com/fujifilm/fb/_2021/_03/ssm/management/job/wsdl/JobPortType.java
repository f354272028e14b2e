// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._03.ssm.management.job.wsdl;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;
import java.util.List;
import com.fujifilm.fb._2021._03.ssm.management.job.JobInfo;
import com.fujifilm.fb._2021._03.ssm.management.job.ObjectFactory;

@WebService(name = "JobPortType", targetNamespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/job/wsdl")
@XmlSeeAlso({ObjectFactory.class})
public interface JobPortType {
  String D = "http://www.fujifilm.com/fb/2021/03/ssm/management/job";
  @WebMethod(operationName = "GetJobList", action = D + "#GetJobList")
  @RequestWrapper(localName = "GetJobList", targetNamespace = D)
  @ResponseWrapper(localName = "GetJobListResponse", targetNamespace = D)
  @WebResult(name = "JobInfo", targetNamespace = D)
  List<JobInfo> getJobList(@WebParam(name = "Filter1", targetNamespace = D) String filter1,
      @WebParam(name = "Filter2", targetNamespace = D) String filter2,
      @WebParam(name = "Filter3", targetNamespace = D) String filter3,
      @WebParam(name = "JobID", targetNamespace = D) String jobID,
      @WebParam(name = "Filter5", targetNamespace = D) String filter5,
      @WebParam(name = "Filter6", targetNamespace = D) String filter6,
      @WebParam(name = "Filter7", targetNamespace = D) String filter7,
      @WebParam(name = "Filter8", targetNamespace = D) String filter8) throws Fault;
}
