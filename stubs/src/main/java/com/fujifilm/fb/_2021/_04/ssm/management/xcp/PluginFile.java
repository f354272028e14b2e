// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.ssm.management.xcp;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PluginFile")
public class PluginFile {
  @XmlAttribute(name = "href")
  protected String href;
  public String getHref() { return href; }
  public void setHref(String value) { this.href = value; }
}
