// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb;

import jakarta.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Acquire")
public class Acquire {
  @XmlAttribute(name = "container")
  protected String container;
  @XmlAttribute(name = "name")
  protected String name;
  @XmlElement(name = "Scanner")
  protected ScannerTypeI scanner;
  public String getContainer() { return container; }
  public void setContainer(String value) { this.container = value; }
  public String getName() { return name; }
  public void setName(String value) { this.name = value; }
  public ScannerTypeI getScanner() { return scanner; }
  public void setScanner(ScannerTypeI value) { this.scanner = value; }
}
