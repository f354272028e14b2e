// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.aip.library.linkageservice;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

/**
 * The callback the printer makes when a job flow sheet hands scanned files on: the message in the
 * flow sheet is a LinkSwA element, and the files travel as attachments beside it.
 */
@WebService(name = "LinkageServiceSoap", targetNamespace = LinkageServiceSoap.NS)
@XmlSeeAlso({ObjectFactory.class})
public interface LinkageServiceSoap {
  String NS = "http://www.fujifilm.com/fb/2021/04/aip/library/linkageService";

  @WebMethod(operationName = "LinkSwA", action = NS + "#LinkSwA")
  @RequestWrapper(localName = "LinkSwA", targetNamespace = NS, className = "com.fujifilm.fb._2021._04.aip.library.linkageservice.LinkSwA")
  @ResponseWrapper(localName = "LinkSwAResponse", targetNamespace = NS)
  void linkSwA(@WebParam(name = "param", targetNamespace = NS) LinkageParameter param);

  @WebMethod(operationName = "LinkFileTransfer", action = NS + "#LinkFileTransfer")
  @RequestWrapper(localName = "LinkFileTransfer", targetNamespace = NS)
  @ResponseWrapper(localName = "LinkFileTransferResponse", targetNamespace = NS)
  void linkFileTransfer(@WebParam(name = "param", targetNamespace = NS) LinkageParameter param);
}
