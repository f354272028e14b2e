// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;
import java.util.List;
import com.fujifilm.fb._2021._04.ssm.management.xcp.*;

@WebService(name = "XCPPluginPortType", targetNamespace = "http://www.fujifilm.com/fb/2021/04/ssm/management/xcp/wsdl")
public interface XCPPluginPortType {
  String D = "http://www.fujifilm.com/fb/2021/04/ssm/management/xcp";
  @WebMethod(operationName = "GetXCPPlugin", action = D + "#GetXCPPlugin")
  @RequestWrapper(localName = "GetXCPPlugin", targetNamespace = D)
  @ResponseWrapper(localName = "GetXCPPluginResponse", targetNamespace = D)
  @WebResult(name = "Plugin", targetNamespace = D)
  List<PluginInformation> getXCPPlugin(@WebParam(name = "Reserved1", targetNamespace = D) String reserved1,
      @WebParam(name = "Identifier", targetNamespace = D) List<String> identifier,
      @WebParam(name = "Reserved2", targetNamespace = D) String reserved2) throws Fault;

  @WebMethod(operationName = "AddXCPPlugin", action = D + "#AddXCPPlugin")
  @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
  @WebResult(name = "AddXCPPluginResponse", targetNamespace = D, partName = "parameters")
  AddXCPPluginResponse addXCPPlugin(@WebParam(name = "AddXCPPlugin", targetNamespace = D, partName = "parameters") AddXCPPlugin parameters,
      @WebParam(name = "PluginFile", targetNamespace = "", partName = "PluginFile") byte[] pluginFile) throws Fault;

  @WebMethod(operationName = "SetXCPPlugin", action = D + "#SetXCPPlugin")
  @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
  @WebResult(name = "SetXCPPluginResponse", targetNamespace = D, partName = "parameters")
  SetXCPPluginResponse setXCPPlugin(@WebParam(name = "SetXCPPlugin", targetNamespace = D, partName = "parameters") SetXCPPlugin parameters,
      @WebParam(name = "PluginFile", targetNamespace = "", partName = "PluginFile") byte[] pluginFile) throws Fault;

  @WebMethod(operationName = "StartXCPPlugin", action = D + "#StartXCPPlugin")
  @RequestWrapper(localName = "StartXCPPlugin", targetNamespace = D)
  @ResponseWrapper(localName = "StartXCPPluginResponse", targetNamespace = D)
  @WebResult(name = "RebootRequired", targetNamespace = D)
  boolean startXCPPlugin(@WebParam(name = "Identifier", targetNamespace = D) String identifier) throws Fault;

  @WebMethod(operationName = "StopXCPPlugin", action = D + "#StopXCPPlugin")
  @RequestWrapper(localName = "StopXCPPlugin", targetNamespace = D)
  @ResponseWrapper(localName = "StopXCPPluginResponse", targetNamespace = D)
  @WebResult(name = "RebootRequired", targetNamespace = D)
  boolean stopXCPPlugin(@WebParam(name = "Identifier", targetNamespace = D) String identifier) throws Fault;

  @WebMethod(operationName = "DeleteXCPPlugin", action = D + "#DeleteXCPPlugin")
  @RequestWrapper(localName = "DeleteXCPPlugin", targetNamespace = D)
  @ResponseWrapper(localName = "DeleteXCPPluginResponse", targetNamespace = D)
  void deleteXCPPlugin(@WebParam(name = "Identifier", targetNamespace = D) String identifier) throws Fault;
}
