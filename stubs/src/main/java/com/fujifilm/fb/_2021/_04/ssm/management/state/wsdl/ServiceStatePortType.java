// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.state.wsdl;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;
import java.math.BigInteger;
import com.fujifilm.fb._2021._04.ssm.management.state.StateTypeEnum;

@WebService(name = "ServiceStatePortType", targetNamespace = "http://www.fujifilm.com/fb/2021/04/ssm/management/state/wsdl")
public interface ServiceStatePortType {
  String D = "http://www.fujifilm.com/fb/2021/04/ssm/management/state";
  @WebMethod(operationName = "OperateService", action = D + "#OperateService")
  @RequestWrapper(localName = "OperateService", targetNamespace = D)
  @ResponseWrapper(localName = "OperateServiceResponse", targetNamespace = D)
  void operateService(@WebParam(name = "Wait", targetNamespace = D) BigInteger wait,
      @WebParam(name = "State", targetNamespace = D) StateTypeEnum state) throws Fault;
}
