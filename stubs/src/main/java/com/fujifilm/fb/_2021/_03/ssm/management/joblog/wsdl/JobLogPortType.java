// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._03.ssm.management.joblog.wsdl;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;
import java.math.BigInteger;
import java.util.List;
import com.fujifilm.fb._2021._03.ssm.management.job.JobInfo;
import com.fujifilm.fb._2021._03.ssm.management.job.ObjectFactory;
import com.fujifilm.fb._2021._03.ssm.management.joblog.JobLogInfo;

@WebService(name = "JobLogPortType", targetNamespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/jobLog/wsdl")
@XmlSeeAlso({ObjectFactory.class})
public interface JobLogPortType {
  String D = "http://www.fujifilm.com/fb/2021/03/ssm/management/jobLog";
  @WebMethod(operationName = "GetJobLogInfo", action = D + "#GetJobLogInfo")
  @RequestWrapper(localName = "GetJobLogInfo", targetNamespace = D)
  @ResponseWrapper(localName = "GetJobLogInfoResponse", targetNamespace = D)
  @WebResult(name = "JobLogInfo", targetNamespace = D)
  JobLogInfo getJobLogInfo() throws Fault;

  @WebMethod(operationName = "GetJobLog", action = D + "#GetJobLog")
  @RequestWrapper(localName = "GetJobLog", targetNamespace = D)
  @ResponseWrapper(localName = "GetJobLogResponse", targetNamespace = D)
  @WebResult(name = "JobInfo", targetNamespace = D)
  List<JobInfo> getJobLog(@WebParam(name = "LogNumber", targetNamespace = D) BigInteger logNumber) throws Fault;
}
