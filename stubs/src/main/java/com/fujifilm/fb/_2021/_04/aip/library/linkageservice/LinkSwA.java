// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.aip.library.linkageservice;

import jakarta.xml.bind.annotation.*;

@XmlRootElement(name = "LinkSwA")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class LinkSwA {
  @XmlElement(name = "param")
  protected LinkageParameter param;
  public LinkageParameter getParam() { return param; }
  public void setParam(LinkageParameter value) { this.param = value; }
}
