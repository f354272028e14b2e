// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.exclusion.wsdl;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;
import java.math.BigInteger;
import com.fujifilm.fb._2021._04.ssm.management.exclusion.ExclusiveContext;

@WebService(name = "ExclusionPortType", targetNamespace = "http://www.fujifilm.com/fb/2021/04/ssm/management/exclusion/wsdl")
public interface ExclusionPortType {
  String D = "http://www.fujifilm.com/fb/2021/04/ssm/management/exclusion";
  @WebMethod(operationName = "CreateExclusiveContext", action = D + "#CreateExclusiveContext")
  @RequestWrapper(localName = "CreateExclusiveContext", targetNamespace = D)
  @ResponseWrapper(localName = "CreateExclusiveContextResponse", targetNamespace = D)
  @WebResult(name = "ExclusiveContext", targetNamespace = D)
  ExclusiveContext createExclusiveContext(@WebParam(name = "Expire", targetNamespace = D) BigInteger expire,
      @WebParam(name = "JobRestriction", targetNamespace = D) boolean jobRestriction,
      @WebParam(name = "Reserved", targetNamespace = D) boolean reserved) throws Fault;

  @WebMethod(operationName = "ReleaseExclusiveContext", action = D + "#ReleaseExclusiveContext")
  @RequestWrapper(localName = "ReleaseExclusiveContext", targetNamespace = D)
  @ResponseWrapper(localName = "ReleaseExclusiveContextResponse", targetNamespace = D)
  void releaseExclusiveContext(@WebParam(name = "Identifier", targetNamespace = D) String identifier) throws Fault;
}
