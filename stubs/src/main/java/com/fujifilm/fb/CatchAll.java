// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CatchAll")
public class CatchAll {
  @XmlAttribute(name = "action")
  protected String action;
  public String getAction() { return action; }
  public void setAction(String value) { this.action = value; }
}
