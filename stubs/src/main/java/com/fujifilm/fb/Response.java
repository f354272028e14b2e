// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Response")
public class Response {
  @XmlElement(name = "Handling")
  protected String handling;
  public String getHandling() { return handling; }
  public void setHandling(String value) { this.handling = value; }
}
