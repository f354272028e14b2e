// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuthInfo")
public class AuthInfo {
  @XmlAttribute(name = "method")
  protected String method;
  @XmlElement(name = "OperatorName")
  protected String operatorName;
  @XmlElement(name = "Password")
  protected String password;
  public String getMethod() { return method; }
  public void setMethod(String value) { this.method = value; }
  public String getOperatorName() { return operatorName; }
  public void setOperatorName(String value) { this.operatorName = value; }
  public String getPassword() { return password; }
  public void setPassword(String value) { this.password = value; }
}
