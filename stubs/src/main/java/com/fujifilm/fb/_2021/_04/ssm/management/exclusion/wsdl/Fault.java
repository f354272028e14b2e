// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.exclusion.wsdl;

import jakarta.xml.ws.WebFault;

@WebFault(name = "Fault", targetNamespace = "http://www.fujifilm.com/fb/2020/12/ssm/management")
public class Fault extends Exception {
  private final com.fujifilm.fb._2020._12.ssm.management.Fault faultInfo;

  public Fault(String message, com.fujifilm.fb._2020._12.ssm.management.Fault faultInfo) {
    super(message);
    this.faultInfo = faultInfo;
  }

  public Fault(String message, com.fujifilm.fb._2020._12.ssm.management.Fault faultInfo, Throwable cause) {
    super(message, cause);
    this.faultInfo = faultInfo;
  }

  public com.fujifilm.fb._2020._12.ssm.management.Fault getFaultInfo() {
    return faultInfo;
  }
}
