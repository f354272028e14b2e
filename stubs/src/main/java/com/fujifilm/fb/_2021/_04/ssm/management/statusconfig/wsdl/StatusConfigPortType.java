// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;
import java.util.List;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.*;

@WebService(name = "StatusConfigPortType", targetNamespace = "http://www.fujifilm.com/fb/2021/04/ssm/management/statusConfig/wsdl")
public interface StatusConfigPortType {
  String D = "http://www.fujifilm.com/fb/2021/04/ssm/management/statusConfig";
  @WebMethod(operationName = "GetAttribute", action = D + "#GetAttribute")
  @RequestWrapper(localName = "GetAttribute", targetNamespace = D)
  @ResponseWrapper(localName = "GetAttributeResponse", targetNamespace = D)
  @WebResult(name = "Object", targetNamespace = D)
  List<ConfigObject> getAttribute(@WebParam(name = "Object", targetNamespace = D) List<ObjectGetRequest> object) throws Fault;

  @WebMethod(operationName = "SetAttribute", action = D + "#SetAttribute")
  @RequestWrapper(localName = "SetAttribute", targetNamespace = D)
  @ResponseWrapper(localName = "SetAttributeResponse", targetNamespace = D)
  @WebResult(name = "Result", targetNamespace = D)
  SetAttributeResult setAttribute(@WebParam(name = "Object", targetNamespace = D) List<ConfigObject> object) throws Fault;
}
