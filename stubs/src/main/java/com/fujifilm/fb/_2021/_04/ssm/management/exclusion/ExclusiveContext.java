// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.exclusion;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExclusiveContext")
public class ExclusiveContext {
  @XmlElement(name = "Identifier")
  protected String identifier;
  @XmlElement(name = "Expire")
  protected String expire;
  public String getIdentifier() { return identifier; }
  public void setIdentifier(String value) { this.identifier = value; }
  public String getExpire() { return expire; }
  public void setExpire(String value) { this.expire = value; }
}
